/*
 * Robolectric tests of the app's start: the first run from splash through terms and onboarding to
 * the map, a missing network or unreachable servers, the country taken from the locale, the
 * country and language pickers fed by server lists, later starts from stored or older-format
 * settings, a restart after a crash, and the back key. Each test starts the activity through
 * TestApp, which resets static state and points requests at the StandInServer, and polls with
 * TestApp.waitFor because the app's requests run on background threads whose results reach the
 * main looper. The helpers pick and text are shared with SettingsTest.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;
import android.widget.CheckBox;

import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void settle() throws Exception {
        // Lets background requests finish and their results run before the next test resets the
        // process, so none act on another test's state.
        TestApp.settle();
    }

    @Test
    public void firstStartGoesFromSplashThroughTermsAndOnboardingToTheMap() throws Exception {
        long started = System.currentTimeMillis();
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
        // The splash holds for at least 3 seconds of real time before terms appear.
        assertTrue(System.currentTimeMillis() - started >= 3000);

        ((CheckBox) activity.findViewById(R.id.terms_of_service)).performClick();
        // With only the terms box ticked, accepting is refused with the dialog for both boxes not
        // being selected.
        activity.findViewById(R.id.button_accept).performClick();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.TERMS_AND_EULA_NOT_SELECTED.toString(), TestApp.dialog(activity));

        ((CheckBox) activity.findViewById(R.id.eula)).performClick();
        // With both boxes ticked the same button moves on to onboarding.
        activity.findViewById(R.id.button_accept).performClick();
        TestApp.waitFor("onboarding", () -> "onboard".equals(TestApp.screen(activity)));
        // With no locale qualifier on this test, the country button shows United States.
        TestApp.waitFor("country shown", () -> "United States".contentEquals(
                ((Button) activity.findViewById(R.id.button_country)).getText()));

        activity.findViewById(R.id.findFuel).performClick();
        TestApp.waitFor("map", () -> "map".equals(TestApp.screen(activity)));
        // The map also adds the bottom menu fragment, and the onboarded flag is stored, which
        // later starts use to go straight to the map.
        Fragment bottom = activity.getSupportFragmentManager().findFragmentById(R.id.bottom_menu_frame);
        assertTrue(bottom.isAdded());
        assertTrue(activity.getSharedPreferences(GFFConfig.SETTINGS_KEY, 0).getBoolean("onboarded", false));
    }

    @Test
    public void withNoNetworkTheSplashSaysSo() throws Exception {
        // Marks both mobile and Wi-Fi as disconnected on the shadow connectivity manager before
        // the activity starts.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.NO_INTERNET_TURNED_ON.toString(), TestApp.dialog(activity));
        // The dialog appears over the splash, which does not move on.
        assertEquals("splash", TestApp.screen(activity));

        // a device with Wi-Fi alone, and that off
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With the mobile entry removed, the device reports only a disconnected Wi-Fi network, and
        // the same dialog shows.
        final ApplicationEntryActivity wifiOnly = TestApp.launch().get();
        TestApp.waitFor("dialog", () -> TestApp.dialog(wifiOnly) != null);
        assertEquals(DialogBuilder.DialogType.NO_INTERNET_TURNED_ON.toString(), TestApp.dialog(wifiOnly));

        // connected, but the servers can't be reached
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // serversDown points the https proxy at a closed port until server is called again; start
        // is used rather than launch because launch calls server and would undo this.
        TestApp.serversDown();
        try {
            final ApplicationEntryActivity serversDown = TestApp.start(null).get();
            TestApp.waitFor("dialog", () -> TestApp.dialog(serversDown) != null);
            assertEquals(DialogBuilder.DialogType.NO_INTERNET_TURNED_ON.toString(), TestApp.dialog(serversDown));
            // Settles inside the try so the failing requests end while the servers are still down.
            TestApp.settle();
        } finally {
            // Restores the proxy even when an assertion fails, so later tests reach the server.
            TestApp.server();
        }
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void aFirstStartInAnotherCountryAsksForTheCountriesOnceAndChoosesIt() throws Exception {
        // Counts earlier getCountries requests first, because the static server's log keeps the
        // requests of every earlier test.
        int asked = TestApp.requests("method=getCountries");
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
        // Settles so that any repeated request would already be counted; with the en-GB qualifier
        // the country becomes GB after exactly one getCountries request.
        TestApp.settle();
        assertEquals("GB", AppSettings.newInstance().getCountry().getIso());
        assertEquals(asked + 1, TestApp.requests("method=getCountries"));
    }

    @Test
    public void termsLinkOpensItsPage() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
        // Tapping the terms text opens the web screen, whose loaded address must begin with the US
        // English terms page with the top navigation hidden.
        activity.findViewById(R.id.text_terms_of_service).performClick();
        TestApp.waitFor("web page", () -> "web".equals(TestApp.screen(activity)));
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://us.fuelfinder.example/en/terms-app?hideTopNav=yes"));
    }

    @Test
    public void onboardingPicksCountryAndLanguageFromTheServersLists() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
        ((CheckBox) activity.findViewById(R.id.terms_of_service)).performClick();
        ((CheckBox) activity.findViewById(R.id.eula)).performClick();
        activity.findViewById(R.id.button_accept).performClick();
        TestApp.waitFor("onboarding", () -> "onboard".equals(TestApp.screen(activity)));

        activity.findViewById(R.id.button_country).performClick();
        // Choosing France also sets its language and switches the onboarding copy to French.
        pick(activity, "France");
        TestApp.waitFor("France chosen", () -> "France".contentEquals(text(activity, R.id.button_country)));
        TestApp.waitFor("its language", () -> "Français (France)".contentEquals(text(activity, R.id.selectLanguage)));
        TestApp.waitFor("copy in French", () -> "Pays préféré".contentEquals(text(activity, R.id.text_prefered_location)));

        activity.findViewById(R.id.button_country).performClick();
        pick(activity, "Canada");
        // After Canada is chosen, the language button opens the picker with Canada's 12 languages.
        activity.findViewById(R.id.selectLanguage).performClick();
        TestApp.waitFor("picker", () -> "picker".equals(TestApp.screen(activity)));
        ListView list = (ListView) activity.findViewById(R.id.list_picker);
        TestApp.waitFor("Canada's languages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        pick(activity, "Français (Canada)");
        TestApp.waitFor("French in Canada", () -> "Français (Canada)".contentEquals(text(activity, R.id.selectLanguage)));

        // Canada's languages, asked for again, come back only after Luxembourg is chosen
        TestApp.settle();
        // This refresh asks for Canada's languages again; the loop waits for the request thread to
        // end without idling the main looper, so its result stays queued.
        activity.refreshOnboard();
        while (TestApp.backgroundThreadRunning()) {
            Thread.sleep(10);
        }
        // Luxembourg is set straight in AppSettings while that result is pending, and the second
        // refresh asks for Luxembourg's list; the wait runs both results, and the language must
        // end as Luxembourg's default.
        for (Country country : AppSettings.newInstance().getCountryList()) {
            if ("Luxembourg".equals(country.getTitle())) {
                AppSettings.newInstance().setCountry(country);
            }
        }
        activity.refreshOnboard();
        TestApp.waitFor("Luxembourg's default", () -> "Français (Luxembourg)".contentEquals(text(activity, R.id.selectLanguage)));

        // Setting the title to the select-language prompt makes the choice count as unset, so Find
        // fuel shows the not-selected dialog and onboarding stays.
        AppSettings.newInstance().setLanguageTitle(activity.getString(R.string.select_language));
        activity.findViewById(R.id.findFuel).performClick();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.COUNTRY_LANGUAGE_NOT_SELECTED.toString(), TestApp.dialog(activity));
        assertEquals("onboard", TestApp.screen(activity));

        activity.onBackPressed();
        TestApp.waitFor("dialog closed", () -> TestApp.dialog(activity) == null);
        // From here the servers are down, so choosing Belgium cannot load its languages and a
        // dialog reports it.
        TestApp.serversDown();
        try {
            activity.findViewById(R.id.button_country).performClick();
            pick(activity, "Belgium");
            TestApp.waitFor("its languages failing to load", () -> TestApp.dialog(activity) != null);
            activity.onBackPressed();
            // Even after that failure the language picker must hide its spinner and have an
            // adapter.
            activity.findViewById(R.id.selectLanguage).performClick();
            TestApp.waitFor("picker", () -> "picker".equals(TestApp.screen(activity)));
            final View picker = activity.getSupportFragmentManager().findFragmentByTag("picker").getView();
            TestApp.waitFor("the spinner gone", () -> picker.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            assertNotNull(((ListView) picker.findViewById(R.id.list_picker)).getAdapter());
        } finally {
            // Restores the server as the proxy whatever happens above.
            TestApp.server();
        }
    }


    /** Chooses the row with the given title in the country or language picker. */
    static void pick(final ApplicationEntryActivity activity, String title) throws Exception {
        // Waits for the picker screen and for more than 10 rows, so the server's list has arrived,
        // then clicks the first row whose title matches; rows are Country items in the country
        // picker and Language items otherwise.
        TestApp.waitFor("picker", () -> "picker".equals(TestApp.screen(activity)));
        final ListView list = (ListView) activity.findViewById(R.id.list_picker);
        TestApp.waitFor("picker's list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String name = item instanceof Country ? ((Country) item).getTitle() : ((Language) item).getTitle();
            if (title.equals(name)) {
                TestApp.clickRow(list, i);
                // Returns only once another screen has replaced the picker.
                TestApp.waitFor("picker closed", () -> !"picker".equals(TestApp.screen(activity)));
                return;
            }
        }
        // No matching title fails the test, naming the title.
        throw new AssertionError(title + " is not in the picker");
    }

    /**
     * Also used for buttons, since Button extends TextView.
     */
    static CharSequence text(ApplicationEntryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    @Test
    public void laterStartReadsTheSettingsBackAndGoesToTheMap() throws Exception {
        // Stores settings as a finished onboarding leaves them, France with country id 902 and
        // language id 877, so the launch goes straight to the map.
        TestApp.onboarded("{\"id\":902,\"lang_id\":877,\"description\":\"France\",\"iso\":\"FR\"}",
                "{\"id\":877,\"iso\":\"fr_FR\",\"name\":\"Français (France)\",\"en_name\":\"French\",\"is_default\":true}");
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        assertEquals(902, AppSettings.newInstance().getCountryId());
        // French copy shows on the filters button.
        TestApp.waitFor("copy in French", () -> "Filtres".contentEquals(text(activity, R.id.button_filters)));

        // The second launch resets the in-memory copy deck yet must show French copy without a new
        // getCopy request, so the copy comes from a cache kept outside the static fields.
        int pulls = TestApp.requests("method=getCopy");
        final ApplicationEntryActivity again = TestApp.launch().get();
        TestApp.waitFor("the map again", () -> "map".equals(TestApp.screen(again)));
        TestApp.waitFor("copy in French from the cache", () -> "Filtres".contentEquals(text(again, R.id.button_filters)));
        assertEquals(pulls, TestApp.requests("method=getCopy"));
    }

    @Test
    public void settingsOfAnOlderVersionAreCarriedOver() throws Exception {
        // Writes settings in the older flat format: separate id and title keys and lowercase
        // units.
        RuntimeEnvironment.getApplication().getSharedPreferences(GFFConfig.SETTINGS_KEY, 0).edit()
                .putString("countryId", "902").putString("languageId", "877").putString("countryTitle", "France")
                .putString("languageTitle", "Français (France)").putString("units", "metric")
                .putBoolean("push_enabled", false).putBoolean("sound_enabled", true).putBoolean("onboarded", true)
                .putBoolean("termsOfService", true).putBoolean("tosAccepted", true).putBoolean("eulaAccepted", true)
                .putBoolean("ask_push_notifications", false).commit();
        final ApplicationEntryActivity activity = TestApp.launch().get();
        SharedPreferences settings = activity.getSharedPreferences(GFFConfig.SETTINGS_KEY, 0);
        // By the time launch returns the keys are migrated: countryId is gone, country and
        // language hold JSON, and the flags and units carry over, with lowercase metric becoming
        // METRIC.
        assertFalse(settings.contains("countryId"));
        assertEquals("FR", new Country(settings.getString("country", null)).getIso());
        assertEquals("fr_FR", new Language(settings.getString("language", null)).getIso());
        assertFalse(settings.getBoolean("push_enabled", true));
        assertTrue(settings.getBoolean("sound_enabled", false));
        assertEquals(Constants.Units.METRIC, AppSettings.newInstance().getUnits());
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));

        // A second older-format set without units or languageTitle: the country is still migrated
        // and the units fall back to IMPERIAL.
        settings.edit().remove("units").remove("country").remove("language").putString("countryId", "902")
                .putString("languageId", "877").putString("countryTitle", "France").commit();
        final ApplicationEntryActivity noUnits = TestApp.launch().get();
        assertEquals("FR", new Country(settings.getString("country", null)).getIso());
        assertEquals(Constants.Units.IMPERIAL, AppSettings.newInstance().getUnits());
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(noUnits)));
    }

    @Test
    public void crashesRestartTheAppWhichSaysSo() throws Exception {
        // The activity is started with appCrash set, as after a crash.
        Intent restart = new Intent(RuntimeEnvironment.getApplication(), ApplicationEntryActivity.class)
                .putExtra("appCrash", true);
        final ApplicationEntryActivity activity = TestApp.launch(restart).get();
        // start captured the default handler before replacing it, so this checks that the app
        // installed UncaughtExceptionHelper during setup.
        assertTrue(TestApp.appHandler() instanceof UncaughtExceptionHelper);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.APP_CRASH.toString(), TestApp.dialog(activity));
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // Checks the dialog's title, its message and the text of its single OK button.
        assertEquals("Error", ((TextView) dialog.findViewById(R.id.text_dialog_title)).getText().toString());
        assertEquals("Something went wrong and the app had to restart.",
                ((TextView) dialog.findViewById(R.id.text_dialog_msg)).getText().toString());
        assertEquals("OK", ((Button) dialog.findViewById(R.id.button_negative)).getText().toString());
        dialog.findViewById(R.id.button_negative).performClick();
        TestApp.waitFor("dialog closed", () -> TestApp.dialog(activity) == null);
        // Dismissing the dialog lets the normal start continue; with no stored settings that
        // reaches terms.
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
    }

    @Test
    public void backClosesTheScreenOnTopAndLeavesTheMapOnlyWhenPressedTwice() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        // A screen opened over the map closes on the first back.
        activity.openMessageHistory();
        TestApp.waitFor("messages", () -> "messages".equals(TestApp.screen(activity)));
        activity.onBackPressed();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        activity.onBackPressed();
        // Idles the main looper so the toast from the first back on the map has been shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("Press again to exit ", ShadowToast.getTextOfLatestToast());
        // A second back right after the first finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
