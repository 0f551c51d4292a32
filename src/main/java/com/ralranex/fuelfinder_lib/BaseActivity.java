/*
 * Base activity that subclasses extend for shared behaviour: showing one DialogBuilder fragment
 * tagged "dialog", a press-back-twice-to-exit guard, and loading UI copy. pullCopy fills
 * Copy.sCopyDeck from the copy SharedPreferences when the cached language matches mAppSettings.
 * Otherwise it starts an ApiHandler request whose success callback reaches apiRecievedCopy, which
 * publishes and caches the new copy and then calls the updateCopy hook. mAppSettings is read by
 * both copy methods but not assigned here, so a subclass must set it before they run. init,
 * updateCopy and flurry are empty hooks for subclasses.
 */
package com.ralranex.fuelfinder_lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;
import com.ralranex.fuelfinder_lib.interfaces.PullCopyCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Each base activity has an instance of the AppSettings class, which provides
 * the app settings.
 */
@SuppressLint("NewApi")
public class BaseActivity extends ActionBarActivity {

    /**
     * Supplies the language id, country id and country ISO code that pullCopy and apiRecievedCopy
     * read.
     */
    protected AppSettings mAppSettings;
    /**
     * True only during the 2-second window after a first back press; onBackPressed reads it and a
     * delayed runnable clears it.
     */
    private boolean backPressedToExitOnce = false;
    private Toast toast = null;

    /**
     * Whether init has been called
     */
    protected boolean mHasCalledInit = false;

    // ====================================================================
    // ==============================DIALOG================================
    // ====================================================================

    /**
     * Shows a dialog with the predefined DialogType configuration
     */
    protected void showDialog(DialogBuilder.DialogType dialog) {
        // A no-argument Handler binds to the calling thread's Looper, so the caller's thread must
        // have one; posting runs the fragment transaction on a later pass of that loop instead of
        // inside the caller.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction ft = getSupportFragmentManager()
                            .beginTransaction();
                    Fragment prev = getSupportFragmentManager()
                            .findFragmentByTag("dialog");
                    // Any dialog already shown under the same tag is removed in this transaction,
                    // so at most one of these dialogs is on screen.
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // With the transaction on the back stack, back dismisses the dialog, and
                    // getBackStackEntryCount stays above zero, so onBackPressed passes the press
                    // straight to the framework.
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    DialogBuilder newFragment = DialogBuilder
                            .newInstance(dialog);
                    newFragment.show(ft, "dialog");
                } catch (IllegalStateException e) {
                    // A fragment commit after the activity has saved its state throws
                    // IllegalStateException; the dialog is then skipped and only reported through
                    // flurry, which does nothing unless overridden.
                    flurry("Illegal_State_Exception");
                }
            }
        };
        handler.post(runnable);

    }

    /**
     * Shows a dialog with the specific error message
     */
    protected void showDialog(String msg) {
        // Same posted transaction as the DialogType overload, but the dialog is built from a
        // free-text message.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    FragmentTransaction ft = getSupportFragmentManager()
                            .beginTransaction();
                    Fragment prev = getSupportFragmentManager()
                            .findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DialogBuilder newFragment = DialogBuilder
                            .newInstance(msg);
                    newFragment.show(ft, "dialog");
                } catch (IllegalStateException e) {
                    flurry("Illegal_State_Exception");
                }

            }
        };
        handler.post(runnable);

    }

    // ====================================================================
    // ============================BACK KEY=================================
    // ====================================================================

    @Override
    public void onBackPressed() {

        // A second press inside the window, or any press while a back-stack entry such as an open
        // dialog exists, gets the default handling.
        if (backPressedToExitOnce || getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();

        } else {

            // A first press only arms the flag and shows the hint; presses at 0 s and 1.5 s exit,
            // while presses at 0 s and 2.5 s each just show the toast.
            backPressedToExitOnce = true;
            showToast("Press again to exit ");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    backPressedToExitOnce = false;
                }
            }, 2000);
        }
    }

    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else if (toast.getView() == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }



    /**
     * True only when Integer.parseInt accepts the whole string: an optional sign and decimal
     * digits within int range. "42" and "-7" pass; "", null, "4.2" and "2147483648" give false
     * because parseInt throws NumberFormatException for them.
     */
    public static boolean isNumeric(String str) {
        boolean b = true;
        try {
            Integer i = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            b = false;
        }
        return b;
    }

    /**
     * Returns true when a network pull has started, and Copy.sCopyDeck is replaced later by
     * apiRecievedCopy; returns false after publishing what the cache gave. If country or language
     * is still unset, the loop stops at the first missing key, so the published deck holds only
     * the keys gathered before it, possibly none.
     */
    protected boolean pullCopy() {
        Log.e("TAG", "telling to pull copy");
        SharedPreferences settings = getSharedPreferences(GFFConfig.COPY_KEY,
                MODE_PRIVATE);
        HashMap<String, String> copyDeck = new HashMap<String, String>();
        for (String key : Copy.COPY_IDS) {
            // A missing key gives null here; with no languageId saved, its default "nothing" never
            // equals a numeric id, so the whole cache is refused.
            String value = settings.getString(key, null);
            // With no language chosen (id 0) nothing comes from cache; otherwise a cached value is
            // kept only when it was pulled for the language now chosen.
            if (mAppSettings.getLanguageId() == 0) {
                value = null;
            } else if (settings.getString("languageId", "nothing")
                    .compareToIgnoreCase(
                            mAppSettings.getLanguageId() + "") != 0) {
                // Don't accept from cache if language setting changed
                value = null;
            }
            if (value != null) {
                copyDeck.put(key, value);
            } else {
                // need to pull copy from api
                if (mAppSettings.getCountryId() != 0
                        && mAppSettings.getLanguageId() != 0) {
                    String serverUrl = Constants.getUrl(mAppSettings.getCountry().getIso());

                    // we have a valid country and language... pull copy
                    ApiHandler.pullCopy(serverUrl,
                            mAppSettings.getCountryId(),
                            mAppSettings.getLanguageId(), this,
                            new PullCopyCallback() {

                                @Override
                                public void success(HashMap<String, String> copy) {
                                    apiRecievedCopy(copy);
                                }

                                @Override
                                public void fail() {

                                }

                            });
                    // Returns as soon as one request starts: the remaining keys are not examined
                    // and Copy.sCopyDeck keeps its old value until the callback. With language 3
                    // chosen and the cache saved for 2, the first key is refused and one request
                    // for language 3 goes out.
                    return true;
                } else {
                    // Probably in the middle of choosing country and language,
                    // so
                    // just pass it along
                    break;
                }
            }
        }

        // The gathered map replaces the shared deck outright, so any id it lacks is dropped from
        // the deck.
        Copy.sCopyDeck = copyDeck;
        return false;
    }

    // ====================================================================
    // ============================OVERRIDABLE METHODS=====================
    // ====================================================================


    public void init() {
    }

    /**
     * Called by apiRecievedCopy once fresh copy is published, so subclasses can redraw their text.
     */
    public void updateCopy() {
    }

    // ====================================================================
    // ==============================FLURRY================================
    // ====================================================================


    public void flurry(String eventName) {
        // super methods do nothing
    }

    /**
     * Stores the message as JSON in the "push_notifications" preferences under unique_id; a
     * repeated id overwrites the earlier entry, and commit writes synchronously on the calling
     * thread.
     */
    public void savePushNotification(String unique_id, MessageListItem msg) {
        SharedPreferences settings = getSharedPreferences("push_notifications", MODE_PRIVATE);
        settings.edit().putString(unique_id, msg.writeJSONstring()).commit();
    }

    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intentionally empty
        }

    };

    /**
     * after an attempt to pull copy, this is where it is saved for everyone to
     * use
     */
    protected void apiRecievedCopy(HashMap<String, String> result) {


        Log.e("TAG", "apireceivedcopy maybe here?");

        // A null result changes nothing: the deck, the cache and the UI keep their current values.
        if (result != null) {
            SharedPreferences settings = getSharedPreferences(
                    GFFConfig.COPY_KEY, MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();

            // The deck is published before saving, so the copy in memory is current even if the
            // commit below fails.
            Copy.sCopyDeck = result;

            // Save the new copy, with the language it was pulled for
            for (Map.Entry<String, String> entry : result.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Keys are written over cached ones; ids absent from the result keep their old
                // cached values.
                settingsEditor.putString(key, value);
            }
            // Saved beside the copy so a later pullCopy can tell whether the cache belongs to the
            // language now chosen.
            settingsEditor.putString("languageId", mAppSettings.getLanguageId() + "");

            settingsEditor.commit();
            updateCopy();
        }
    }


}
