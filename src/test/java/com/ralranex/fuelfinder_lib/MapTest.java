/*
 * Robolectric tests of the map screen: where the map opens with and without a device location, how
 * it reloads stations as the camera moves, and how cluster markers zoom in. They also cover place
 * search, the filter panel, the list view, the station details screen and favourites. Each test
 * sets the location through TestApp, launches the activity on the map and then polls with
 * TestApp.waitFor for each visible result before asserting on it. The fragment's stations, the
 * GoogleMap's markers and the dialog tag are read back from the running activity. The @After hook
 * calls TestApp.settle so one test's queued work does not run into the next.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;
import com.ralranex.fuelfinder_lib.fragments.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    /**
     * Checks latitude and longitude separately against the same tolerance, so the allowed area is
     * a square box and not a circle. Both bounds are strict: with within 0.01, a point at (51.495,
     * -0.185) passes for (51.49, -0.19). A null point, such as an origin not yet set, gives false
     * instead of throwing.
     */
    private static boolean near(LatLng point, double lat, double lng, double within) {
        return point != null && Math.abs(point.latitude - lat) < within && Math.abs(point.longitude - lng) < within;
    }

    /**
     * Returns the first marker whose "is titled Cluster" state matches the flag. So true finds a
     * cluster marker, false finds any station marker, and null means none of that kind is on the
     * map yet. Callers poll on that null.
     */
    static Marker marker(GoogleMap map, boolean cluster) {
        for (Marker marker : map.getMarkers()) {
            if ("Cluster".equals(marker.getTitle()) == cluster) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void mapOpensOnTheDeviceLocationWithItsStationsAndReloadsWhereItMoves() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment fragment = TestApp.mapFragment(activity);
        final GoogleMap map = TestApp.map(activity);
        // Station markers appear only after the load started by the opening location, so the
        // origin and camera are checked after waiting for them.
        TestApp.waitFor("London's stations", () -> marker(map, false) != null);
        // The origin must match the device fix almost exactly, while the camera target gets a
        // looser 0.01 tolerance.
        assertTrue(near(fragment.getOrigin(), 51.49, -0.19, 1e-6));
        assertTrue(near(map.getCameraPosition().target, 51.49, -0.19, 0.01));
        // Every loaded station must fall inside the visible bounds, so the load is tied to what is
        // on screen and not to a fixed radius.
        for (Station station : fragment.getStations()) {
            assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(
                    new LatLng(station.getLatitude(), station.getLongitude())));
        }

        // A zero-padding bounds update moves the camera to Paris. The first station's city turning
        // to Paris shows the list was replaced, not added to.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(48.80, 2.28), new LatLng(48.92, 2.42)), 0));
        TestApp.waitFor("Paris's stations", () -> "Paris".equals(fragment.getStations().get(0).getCity()));

        // This box spans about a degree of longitude, wide enough that the test expects stations
        // to be grouped into "Cluster" markers.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(51.2, -0.6), new LatLng(51.8, 0.4)), 0));
        TestApp.waitFor("London's clusters", () -> marker(map, true) != null);
        Marker cluster = marker(map, true);
        // The cluster's info window is clicked directly on the fragment, and the camera is
        // expected to zoom in past level 11.
        fragment.onInfoWindowClick(cluster);
        TestApp.waitFor("zoomed into the cluster", () -> map.getCameraPosition().zoom > 11);
    }

    @Test
    public void withNoLocationTheMapShowsTheCountry() throws Exception {
        // No location is set, so the origin falls back to the fixed country centre (54.0, -2.5).
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment fragment = TestApp.mapFragment(activity);
        TestApp.waitFor("the United Kingdom", () -> near(fragment.getOrigin(), 54.0, -2.5, 0.01));
        // The origin becomes the centre of the given bounds: (48.8 + 48.9) / 2 = 48.85 and (2.3 +
        // 2.4) / 2 = 2.35.
        fragment.moveCamera(TestApp.bounds(48.8, 2.3, 48.9, 2.4));
        assertTrue(near(fragment.getOrigin(), 48.85, 2.35, 0.01));
        // The top_menu option is expected to return the origin to the country centre.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.top_menu));
        TestApp.waitFor("back to the country", () -> near(fragment.getOrigin(), 54.0, -2.5, 0.01));
    }

    @Test
    public void noStationsInViewOffersTheNearestOne() throws Exception {
        // The test picks a location with no stations in view, so the map offers the
        // nearest-station prompt instead of markers.
        TestApp.setLocation(64.14, -21.94);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final GoogleMap map = TestApp.map(activity);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.PROMPT_FOR_NEAREST_LOCATION.toString(), TestApp.dialog(activity));
        // Clicking the dialog's positive button should move the camera to the nearest station,
        // near (51.5, -0.1) within 0.2, and then show its marker.
        activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.button_positive).performClick();
        TestApp.waitFor("the nearest station, in London", () -> near(map.getCameraPosition().target, 51.5, -0.1, 0.2));
        TestApp.waitFor("its marker", () -> marker(map, false) != null);
    }

    @Test
    public void searchMovesTheMapOrSaysThePlaceIsUnknown() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment fragment = TestApp.mapFragment(activity);
        // the search follows the map's own move to the country, as a person sees it first
        TestApp.waitFor("the United Kingdom", () -> near(fragment.getOrigin(), 54.0, -2.5, 0.01));
        // Letting queued work finish before typing keeps the country move from landing after the
        // search and overwriting it.
        TestApp.settle();
        EditText search = (EditText) activity.findViewById(R.id.edit_search);
        search.setText("Paris");
        // Firing the search IME action on the field starts the search, as the keyboard's search
        // key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor("Paris", () -> near(fragment.getOrigin(), 48.8566, 2.3522, 1e-3));
        TestApp.waitFor("its stations", () -> fragment.getStations() != null && !fragment.getStations().isEmpty()
                && "Paris".equals(fragment.getStations().get(0).getCity()));
        // A successful search replaces the typed text with the resolved place name.
        assertEquals("Paris, France", search.getText().toString());

        // A name that cannot be found gives the INCORRECT_SEARCH dialog. Back must close it before
        // the next search.
        search.setText("Atlantis");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.INCORRECT_SEARCH.toString(), TestApp.dialog(activity));
        activity.onBackPressed();
        TestApp.waitFor("dialog closed", () -> TestApp.dialog(activity) == null);

        TestApp.settle();
        // TestApp.server() runs in the finally block, so it is called even when an assertion in
        // the try fails.
        TestApp.serversDown();
        try {
            search.setText("Rome");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
            assertEquals(DialogBuilder.DialogType.CONNECTION_TIMED_OUT.toString(), TestApp.dialog(activity));
            // A failed search leaves the origin where the last good search put it.
            assertTrue(near(fragment.getOrigin(), 48.8566, 2.3522, 1e-3));
        } finally {
            TestApp.server();
        }
    }

    @Test
    public void filtersFilterTheMarkersAndColourTheButton() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment fragment = TestApp.mapFragment(activity);
        // At least two stations are needed so a filter can hide some of them and leave others
        // shown.
        TestApp.waitFor("stations", () -> fragment.getStations() != null && fragment.getStations().size() > 1);
        activity.findViewById(R.id.button_filters).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filters_frame).getVisibility());
        final LinearLayout filters = (LinearLayout) activity.findViewById(R.id.list_filters);
        // The panel is filled from the server's five filters. The first one's name is checked to
        // pin the row order used below.
        TestApp.waitFor("the server's filters", () -> filters.getChildCount() == 5);
        assertEquals("Car Wash", ((TextView) filters.getChildAt(0).findViewById(R.id.text_filter_name)).getText().toString());

        // With the first filter on, a station is expected to be hidden when it lacks 341 or has
        // 342. Each station's isFiltered flag must match that rule.
        filters.getChildAt(0).findViewById(R.id.image_filter_item).performClick();
        int shown = 0;
        for (Station station : fragment.getStations()) {
            assertEquals(!station.getFilters().contains(341) || station.getFilters().contains(342), station.isFiltered());
            shown += station.isFiltered() ? 0 : 1;
        }
        // At least one station must be hidden, or the filter had no effect.
        assertTrue(shown < fragment.getStations().size());
        int overlay = activity.getResources().getColor(R.color.common_overlay);
        // The Filters button's text turns to the overlay colour while any filter is active.
        assertEquals(overlay, ((TextView) activity.findViewById(R.id.button_filters)).getCurrentTextColor());

        // Turning the third filter on and then the first off leaves only the third active, so a
        // station is hidden exactly when it lacks 343.
        reopenFilters(activity);
        filters.getChildAt(2).findViewById(R.id.image_filter_item).performClick();
        reopenFilters(activity);
        filters.getChildAt(0).findViewById(R.id.image_filter_item).performClick();
        for (Station station : fragment.getStations()) {
            assertEquals(!station.getFilters().contains(343), station.isFiltered());
        }
        assertEquals(overlay, ((TextView) activity.findViewById(R.id.button_filters)).getCurrentTextColor());
        // Turning the third filter off leaves none active: every station shows again and the
        // button goes back to white.
        filters.getChildAt(2).findViewById(R.id.image_filter_item).performClick();
        for (Station station : fragment.getStations()) {
            assertFalse(station.isFiltered());
        }
        int white = activity.getResources().getColor(R.color.common_white);
        assertEquals(white, ((TextView) activity.findViewById(R.id.button_filters)).getCurrentTextColor());
    }

    /** Closes the filters panel and opens it again, as the Filters button does. */
    private static void reopenFilters(ApplicationEntryActivity activity) throws Exception {
        activity.findViewById(R.id.button_filters).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.filters_frame).getVisibility());
        activity.findViewById(R.id.button_filters).performClick();
        TestApp.settle();
    }

    @Test
    public void listShowsTheStationsNearestFirstOrSaysThereAreNone() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment fragment = TestApp.mapFragment(activity);
        TestApp.waitFor("stations", () -> fragment.getStations() != null && fragment.getStations().size() > 1);
        activity.findViewById(R.id.button_list).performClick();
        TestApp.waitFor("the list", () -> "list".equals(TestApp.screen(activity)));
        final ListView list = (ListView) activity.findViewById(R.id.list_stations);
        // Rows are checked only once the first row has a distance string. The first row's sort
        // value must not exceed the second's, so nearest comes first.
        TestApp.waitFor("distances", () -> list.getAdapter().getCount() > 1
                && ((Station) list.getAdapter().getItem(0)).getDistance() != null);
        assertTrue(((Station) list.getAdapter().getItem(0)).getDistance().endsWith(" mi"));
        assertTrue(((Station) list.getAdapter().getItem(0)).getDist() <= ((Station) list.getAdapter().getItem(1)).getDist());
        // The same button switches screens and names the other screen: "Map" on the list and
        // "List" on the map.
        assertEquals("Map", StartUpTest.text(activity, R.id.button_list).toString());

        activity.findViewById(R.id.button_list).performClick();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        assertEquals("List", StartUpTest.text(activity, R.id.button_list).toString());

        // Clearing the fragment's own station list makes the list button show the NO_STATIONS
        // dialog instead and stay on the map.
        fragment.getStations().clear();
        activity.findViewById(R.id.button_list).performClick();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.NO_STATIONS.toString(), TestApp.dialog(activity));
        assertEquals("map", TestApp.screen(activity));
    }

    @Test
    public void detailsShowFeaturesAndHoursAndCallOrShare() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final GoogleMap map = TestApp.map(activity);
        TestApp.waitFor("a station", () -> marker(map, false) != null);
        // Clicking a station marker's info window opens its details. The hours text is polled
        // until it holds "00:00".
        TestApp.mapFragment(activity).onInfoWindowClick(marker(map, false));
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        TestApp.waitFor("hours", () -> StartUpTest.text(activity, R.id.text_hours).toString().contains("00:00"));
        assertTrue(StartUpTest.text(activity, R.id.text_features1).length() > 0);

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM the call button shows NO_PHONE_DETECTED. With a ready SIM it starts a dial
        // intent whose number has the +44 prefix.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        activity.findViewById(R.id.button_call).performClick();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.NO_PHONE_DETECTED.toString(), TestApp.dialog(activity));
        activity.onBackPressed();

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        activity.findViewById(R.id.button_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:+44"));

        activity.findViewById(R.id.button_share_location).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a wrapper intent whose EXTRA_INTENT is the ACTION_SEND intent with the
        // station text.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("London"));

        // a station whose features hold the second loyalty badge alone
        activity.onBackPressed();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        Marker southStreet = null;
        // Keeps the last marker with that title, not the first. It stays null if no marker has
        // that title.
        for (Marker marker : map.getMarkers()) {
            southStreet = "Mobil South Street".equals(marker.getTitle()) ? marker : southStreet;
        }
        TestApp.mapFragment(activity).onInfoWindowClick(southStreet);
        TestApp.waitFor("its details", () -> StartUpTest.text(activity, R.id.text_station_name).toString().equals("Mobil South Street"));
        TestApp.waitFor("its badge's wording", () -> StartUpTest.text(activity, R.id.plenti_outside_wordage).length() > 0);
    }

    @Test
    public void favoritesAreSavedCountedAndListed() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final GoogleMap map = TestApp.map(activity);
        final ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        TestApp.waitFor("the menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() >= 4);
        // The first drawer row is Favorites. With none saved it shows the NO_STATIONS_FAVORITED
        // dialog.
        TestApp.clickRow(menu, 0);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.NO_STATIONS_FAVORITED.toString(), TestApp.dialog(activity));
        activity.onBackPressed();

        TestApp.waitFor("a station", () -> marker(map, false) != null);
        TestApp.mapFragment(activity).onInfoWindowClick(marker(map, false));
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        // Tapping the star stores one entry in the favorites preferences and updates the Favorites
        // row's count to 1 at the same time.
        activity.findViewById(R.id.image_favorite).performClick();
        assertEquals(1, activity.getSharedPreferences(GFFConfig.FAVORITES_KEY, 0).getAll().size());
        assertEquals(1, ((com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem) menu.getAdapter().getItem(0)).getNumber());
        activity.onBackPressed();

        TestApp.clickRow(menu, 0);
        TestApp.waitFor("the favorites", () -> "list".equals(TestApp.screen(activity)));
        final ListView list = (ListView) activity.findViewById(R.id.list_stations);
        TestApp.waitFor("one favorite", () -> list.getAdapter().getCount() == 1);
        TestApp.clickRow(list, 0);
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        // Un-favouriting from the details opened through the favorites list empties both the
        // preferences and the drawer count.
        activity.getSupportFragmentManager().findFragmentByTag("details").getView().findViewById(R.id.image_favorite).performClick();
        assertEquals(0, activity.getSharedPreferences(GFFConfig.FAVORITES_KEY, 0).getAll().size());
        assertEquals(0, ((com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem) menu.getAdapter().getItem(0)).getNumber());
    }
}
