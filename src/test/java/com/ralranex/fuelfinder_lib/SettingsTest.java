/*
 * Robolectric test walking one session through the settings screen reached from the left drawer:
 * the units, sound and push toggles are saved to the settings preferences, and switching the
 * country to France moves the map, clears the filters, reloads filters and menu in French and
 * registers push again. It starts on the map in London with a favourite added, so the favourites
 * count in the drawer can be checked after the country change. Screens are told apart by the
 * content frame's fragment tag, read through TestApp.screen.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.fragments.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void settle() throws Exception {
        // Waits out background requests and their results so none reach into the next test's reset
        // state.
        TestApp.settle();
    }

    @Test
    public void settingsFromTheLeftMenuAreSavedAndAnotherCountryMovesTheMap() throws Exception {
        // Gives the device a last known GPS location before launch, for the map to start from.
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer's adapter fills in after launch, so the test waits for at least 4 rows before
        // it uses the row count.
        TestApp.waitFor("the menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() >= 4);
        activity.findViewById(R.id.button_filters).performClick();
        final LinearLayout filters = (LinearLayout) activity.findViewById(R.id.list_filters);
        // Five filters load after the button is pressed; the third is turned on here, which is why
        // the filters are expected empty after the country change.
        TestApp.waitFor("the filters", () -> filters.getChildCount() == 5);
        filters.getChildAt(2).findViewById(R.id.image_filter_item).performClick();
        final GoogleMap gmap = TestApp.map(activity);
        // Waits for a station marker to appear, then opens its details as a tap on its info window
        // would.
        TestApp.waitFor("a station", () -> MapTest.marker(gmap, false) != null);
        TestApp.mapFragment(activity).onInfoWindowClick(MapTest.marker(gmap, false));
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        // Marks that station a favourite, which later gives the favourites row a count of 1.
        activity.findViewById(R.id.image_favorite).performClick();
        activity.onBackPressed();
        // Settings is the second-to-last drawer row, as the title check below confirms.
        TestApp.clickRow(menu, menu.getAdapter().getCount() - 2);
        TestApp.waitFor("settings", () -> "settings".equals(TestApp.screen(activity)));
        assertEquals("Settings", activity.getActionBarTitle());
        SharedPreferences settings = activity.getSharedPreferences(GFFConfig.SETTINGS_KEY, 0);

        // From the IMPERIAL units that onboarded stored, one tap stores METRIC and relabels the
        // row as kilometres.
        activity.findViewById(R.id.text_units).performClick();
        assertEquals("METRIC", settings.getString("units", null));
        assertEquals("Kilometers", StartUpTest.text(activity, R.id.text_units).toString());
        activity.findViewById(R.id.text_sounds).performClick();
        assertTrue(settings.getBoolean("sound_enabled", false));
        // Turning push on makes the app register with the server, which shows up as a registration
        // entry.
        activity.findViewById(R.id.text_push).performClick();
        assertTrue(settings.getBoolean("push_enabled", false));
        final StandInServer server = TestApp.server();
        TestApp.waitFor("push registration", () -> !server.getRegistrations().isEmpty());

        activity.findViewById(R.id.text_country).performClick();
        // Picking France also switches the language to France's French.
        StartUpTest.pick(activity, "France");
        TestApp.waitFor("France shown", () -> "France".contentEquals(StartUpTest.text(activity, R.id.text_country)));
        TestApp.waitFor("its language", () -> "Français (France)".contentEquals(StartUpTest.text(activity, R.id.text_language)));

        activity.onBackPressed();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        // Leaving settings returns to the map, with France stored as JSON under the country key.
        assertEquals("FR", new Country(settings.getString("country", null)).getIso());
        final MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        // The map's origin moves from the London location at 51.49 to a latitude near 46.6.
        TestApp.waitFor("the map in France", () -> map.getOrigin() != null && Math.abs(map.getOrigin().latitude - 46.6) < 0.01);
        assertFalse(AppSettings.newInstance().getCountry().getIso().equals("GB"));
        assertTrue(map.getFilters().isEmpty());
        activity.findViewById(R.id.button_filters).performClick();
        // Filters and drawer titles reload in French; the drawer then has 6 rows, with the message
        // history at index 3.
        TestApp.waitFor("France's filters in French", () -> filters.getChildCount() == 5 && "Lavage".contentEquals(
                ((TextView) filters.getChildAt(0).findViewById(R.id.text_filter_name)).getText()));
        TestApp.waitFor("the menu in French", () -> menu.getAdapter().getCount() == 6
                && "Historique des messages".equals(((DrawerListItem) menu.getAdapter().getItem(3)).getTitle()));
        String[] titles = {"Favoris", "Entretien", "Promotions", "Historique des messages", "Réglages"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((DrawerListItem) menu.getAdapter().getItem(i)).getTitle());
        }
        // Writing a message straight into the push_notifications preferences must raise the
        // message history's unread count with no other call.
        activity.getSharedPreferences("push_notifications", 0).edit()
                .putString("1700000300", new MessageListItem().writeJSONstring()).commit();
        TestApp.waitFor("the unread count", () -> ((DrawerListItem) menu.getAdapter().getItem(3)).getNumber() == 1);
        // The favourite added before the country change is still counted.
        assertEquals(1, ((DrawerListItem) menu.getAdapter().getItem(0)).getNumber());
        TestApp.clickRow(menu, 0);
        TestApp.waitFor("the favorites", () -> "list".equals(TestApp.screen(activity)));
        final ListView list = (ListView) activity.findViewById(R.id.list_stations);
        TestApp.waitFor("the favorite", () -> list.getAdapter().getCount() == 1);
        TestApp.clickRow(list, 0);
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        // Removing the favourite from its details updates the drawer count at once, without a
        // wait.
        activity.getSupportFragmentManager().findFragmentByTag("details").getView().findViewById(R.id.image_favorite).performClick();
        assertEquals(0, ((DrawerListItem) menu.getAdapter().getItem(0)).getNumber());
        // Push registration is sent again, now with 877,902, the language and country ids France
        // carries in StartUpTest's stored settings.
        TestApp.waitFor("registered again for France", () -> server.getRegistrations().values().contains("877,902"));
    }
}
