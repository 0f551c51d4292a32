/*
 * Handles uncaught exceptions for a thread. On a crash it logs a Flurry event and builds an
 * XML-like record holding a timestamp, the throwable's stack and the handler thread's own stack.
 * In debug builds, as decided by Logg, it appends that record to a file on external storage. It
 * then starts ApplicationEntryActivity with an appCrash extra and ends the process, so the crashed
 * state does not resume.
 */
package com.ralranex.fuelfinder_lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentManager;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UncaughtExceptionHelper implements Thread.UncaughtExceptionHandler
{
    @SuppressWarnings("unused")
    private static Context context1;
    private Context mContext;
    private FragmentManager mFragmentManager;

    public UncaughtExceptionHelper(Context context)
    {
	mContext = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
	FlurryAgent.logEvent("App_Crashed");
	Map<String, String> logData = new HashMap<String, String>();

	@SuppressWarnings("unused")
	long currentTime = new Date().getTime();
	// hh is the 12-hour clock, and the AM/PM marker follows the seconds without a space.
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd/MMM/yyyy hh:mm:ssa");

	String format = dateFormat.format(new Date());

	String writeToFile = "<new_event><time> " + format + "</time>";
	StackTraceElement[] elements = e.getStackTrace();

	writeToFile += "<stack_trace>";
	for (StackTraceElement element : elements)
	{
	    writeToFile += ("<element> " + element.toString() + " </element>");
	    Logg.e(element.toString());
	}
	writeToFile += "</stack_trace>";

	writeToFile += "<thread_stack_trace>";
	// This is the stack of the thread running the handler at this point, not the throwable's, so
	// the record holds both.
	for (StackTraceElement ste : Thread.currentThread().getStackTrace())
	{
	    writeToFile += "<element> " + ste.toString() + " </element>";
	    Logg.e(ste.toString());
	    System.out.println(ste);
	}
	writeToFile += "</thread_stack_trace></new_event>";

	writeToFile(writeToFile);

	// Restart the app from the entry activity
	Intent intent = new Intent(mContext, ApplicationEntryActivity.class);
	// NEW_TASK is needed to start an activity from a context that is not an Activity.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.putExtra("appCrash", true);
	mContext.startActivity(intent);

	// The restart request is issued first, since nothing runs after the kill; System.exit ends the
	// process if the kill call returns.
	android.os.Process.killProcess(android.os.Process.myPid());
	System.exit(10);
    }

    @SuppressLint("WorldReadableFiles")
    private void writeToFile(String data)
    {
	if (Logg.isDebugBuild())
	{
	    File root = Environment.getExternalStorageDirectory();
	    File file = new File(root, "rottentomato.xml");
	    String outLine = "";
	    try
	    {
		FileReader fileReader = new FileReader(file);
		BufferedReader in = new BufferedReader(fileReader);
		try
		{
		    // Only the first line is read; records contain no line breaks of their own, so earlier
		    // records build up on that line and the new one follows them.
		    outLine += in.readLine();
		    data = outLine + data;
		    in.close();
		}
		catch (IOException e2)
		{
		    e2.printStackTrace();
		}
	    }
	    catch (FileNotFoundException e1)
	    {
		// A missing file is not an error: the record is then written on its own.
		e1.printStackTrace();
	    }

	    try
	    {
		// Nothing is written when external storage is not writable, and write failures are
		// ignored.
		if (root.canWrite())
		{
		    FileWriter filewriter = new FileWriter(file);
		    BufferedWriter out = new BufferedWriter(filewriter);
		    out.write(data + "\n");
		    out.close();
		}
	    }
	    catch (IOException e)
	    {

	    }
	}
    }
}
