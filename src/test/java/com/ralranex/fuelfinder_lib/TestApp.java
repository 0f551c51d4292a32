package com.ralranex.fuelfinder_lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.fragments.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as its launcher does, against the stand-in server, with no state kept from an earlier test. */
public final class TestApp {

    private static StandInServer sServer;
    private static Thread.UncaughtExceptionHandler sAppHandler;

    private TestApp() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = StandInServer.start(0);
        }
        sServer.useAsProxy();
        return sServer;
    }

    /** How many requests so far had the text in their URL. */
    public static int requests(String text) throws Exception {
        int count = 0;
        for (String request : server().getRequests()) {
            count += request.contains(text) ? 1 : 0;
        }
        return count;
    }

    /** The https servers stop answering, as when they are down, until server() is called again. */
    public static void serversDown() throws Exception {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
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

    /** Settings as a finished onboarding leaves them: terms accepted, a country and its language. */
    public static void onboarded(String countryJson, String languageJson) {
        RuntimeEnvironment.getApplication().getSharedPreferences(GFFConfig.SETTINGS_KEY, 0).edit()
                .putString("country", countryJson).putString("language", languageJson).putString("units", "IMPERIAL")
                .putBoolean("onboarded", true).putBoolean("termsOfService", true)
                .putBoolean("ask_push_notifications", false).commit();
    }

    /** A later start in London, already onboarded, on the map. */
    public static ApplicationEntryActivity launchOnMap() throws Exception {
        onboarded("{\"id\":913,\"lang_id\":867,\"description\":\"United Kingdom\",\"iso\":\"GB\"}",
                "{\"id\":867,\"iso\":\"en_GB\",\"name\":\"English (UK)\",\"en_name\":\"English\",\"is_default\":true}");
        final ApplicationEntryActivity activity = launch().get();
        waitFor("the map", () -> "map".equals(screen(activity)));
        return activity;
    }

    public static ActivityController<ApplicationEntryActivity> launch() throws Exception {
        return launch(null);
    }

    /**
     * The app's own handler of uncaught exceptions ends the process; while a test runs, a
     * background thread's failure is only printed, so that the test itself reports it.
     */
    public static ActivityController<ApplicationEntryActivity> launch(Intent intent) throws Exception {
        server();
        return start(intent);
    }

    /** Starts the app as launch does, with the servers as they are now. */
    public static ActivityController<ApplicationEntryActivity> start(Intent intent) throws Exception {
        resetProcess();
        ActivityController<ApplicationEntryActivity> controller =
                Robolectric.buildActivity(ApplicationEntryActivity.class, intent).setup();
        sAppHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        return controller;
    }

    /** The handler the app installed at its start. */
    public static Thread.UncaughtExceptionHandler appHandler() {
        return sAppHandler;
    }

    /** The tag of the screen shown in the content frame. */
    public static String screen(ApplicationEntryActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment == null ? null : fragment.getTag();
    }

    /** The type of the dialog shown, or null. */
    public static String dialog(ApplicationEntryActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null || !dialog.isAdded() ? null : dialog.getArguments().getString("type");
    }

    public static MapFragment mapFragment(ApplicationEntryActivity activity) {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
    }

    /** The map stand-in that the map screen draws on. */
    public static GoogleMap map(ApplicationEntryActivity activity) throws Exception {
        Field map = MapFragment.class.getDeclaredField("mMap");
        map.setAccessible(true);
        return (GoogleMap) map.get(mapFragment(activity));
    }

    /** The device's last known location, as the platform's location manager reports it. */
    public static void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    public static Bounds bounds(double south, double west, double north, double east) {
        Bounds bounds = new Bounds();
        bounds.setSWbounds(new LatLng(south, west));
        bounds.setNEbounds(new LatLng(north, east));
        bounds.setCenter(new LatLng((south + north) / 2, (west + east) / 2));
        return bounds;
    }

    /** Taps a list's row as a person would. */
    public static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * Waits until the app's background threads (plain threads, as ApiHandler and ImageDownloader
     * start them) have ended and their results have run, so nothing in flight outlives the test.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean running = backgroundThreadRunning();
            shadowOf(Looper.getMainLooper()).idle();
            // a result run just now may have started the next request of a chain
            if (!running && !backgroundThreadRunning()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    static boolean backgroundThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().matches("Thread-\\d+")) {
                return true;
            }
        }
        return false;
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
