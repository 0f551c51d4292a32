package com.ralranex.fuelfinder_lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as its launcher does, against the stand-in server, with no state kept from an earlier test. */
public final class TestApp {

    private static StandInServer sServer;

    private TestApp() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = StandInServer.start(0);
        }
        sServer.useAsProxy();
        return sServer;
    }

    /** Clears what the app keeps in static fields between starts of the process. */
    public static void resetProcess() throws Exception {
        Field settings = AppSettings.class.getDeclaredField("mSingleton");
        settings.setAccessible(true);
        settings.set(null, null);
        Copy.sCopyDeck = new HashMap<String, String>();
        Constants.setSnakeOil(null);
        ApplicationEntryActivity.mApplicationLoaded = false;
    }

    public static ActivityController<ApplicationEntryActivity> launch() throws Exception {
        server();
        resetProcess();
        return Robolectric.buildActivity(ApplicationEntryActivity.class).setup();
    }

    /** Runs the main looper, as real time passes, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
