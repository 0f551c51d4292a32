/*
 * Robolectric tests of the directions flow on the map. Each test starts from a device location in
 * London and usually opens directions to the first loaded station. It then checks the turn-by-turn
 * bar, the step list, the editable FROM and TO fields, the error dialogs and what back restores.
 * The step assertions expect a four-step route whose steps begin "Head ", "Turn to head ",
 * "Continue " and "Destination". Asynchronous results are awaited through TestApp.waitFor, and
 * TestApp.settle runs after every test.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;
import com.ralranex.fuelfinder_lib.fragments.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * TestApp.settle is also called mid-test wherever a late answer could change the next check.
     */
    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    /** From the device in London, directions to the first station on the map. */
    private static ApplicationEntryActivity directionsToAStation() throws Exception {
        // 51.49 is the start latitude the tests check for: start markers are matched within 1e-4
        // of it, and back must restore it.
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final MapFragment map = TestApp.mapFragment(activity);
        // get(0) below needs at least one loaded station.
        TestApp.waitFor("stations", () -> map.getStations() != null && !map.getStations().isEmpty());
        activity.onStationListSelected(map.getStations().get(0));
        // Selecting a station from the list opens its details screen, where the directions button
        // is.
        TestApp.waitFor("details", () -> "details".equals(TestApp.screen(activity)));
        activity.findViewById(R.id.button_get_direction).performClick();
        // Also waits for the turn-by-turn view, since step() reads it right after this returns.
        TestApp.waitFor("direction mode", () -> map.isDirectionMode()
                && activity.findViewById(R.id.text_turn_by_turn) != null);
        return activity;
    }

    private static String step(ApplicationEntryActivity activity) {
        return StartUpTest.text(activity, R.id.text_turn_by_turn).toString();
    }

    /**
     * Reads the search field inside the fragment tagged "from" or "to"; a missing fragment throws
     * NullPointerException.
     */
    private static EditText field(ApplicationEntryActivity activity, String tag) {
        return (EditText) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.edit_directions);
    }

    @Test
    public void getDirectionsShowsTheRouteItsFirstStepAndBothEnds() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        Station station = TestApp.mapFragment(activity).getStations().get(0);
        // Directions stay on the map screen, with the bottom menu hidden and the first step shown.
        assertEquals("map", TestApp.screen(activity));
        assertTrue(step(activity).startsWith("Head "));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_menu_frame).getVisibility());
        GoogleMap map = TestApp.map(activity);
        boolean start = false, end = false;
        for (Marker marker : map.getMarkers()) {
            // The start matches the device latitude within 1e-4; the end needs a marker exactly at
            // the station's coordinates.
            start |= marker.getPosition() != null && Math.abs(marker.getPosition().latitude - 51.49) < 1e-4;
            end |= marker.getPosition() != null && marker.getPosition().equals(new LatLng(station.getLatitude(), station.getLongitude()));
        }
        assertTrue(start && end);
        // FROM's hint is filled by an address lookup that can finish later, so it is awaited; TO's
        // hint is then checked without waiting.
        TestApp.waitFor("FROM's address", () -> field(activity, "from").getHint().toString().contains("London"));
        assertTrue(field(activity, "to").getHint().toString().contains("London"));
    }

    @Test
    public void noRouteSaysSo() throws Exception {
        TestApp.setLocation(51.49, -0.19);
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        // A station in New York, far from the London start, for which no route comes back.
        Station faraway = new Station();
        faraway.setId(1);
        faraway.setLatitude(40.7);
        faraway.setLongitude(-74.0);
        activity.goToDirections(faraway);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        // The dialog is compared by its type's text, and direction mode must not be entered.
        assertEquals(DialogBuilder.DialogType.FAILED_TO_GET_DIRECTION.toString(), TestApp.dialog(activity));
        assertFalse(TestApp.mapFragment(activity).isDirectionMode());
    }

    @Test
    public void nextAndPreviousWalkTheStepsAndWrap() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        GoogleMap map = TestApp.map(activity);
        String first = step(activity);
        activity.findViewById(R.id.layout_right_scroll).performClick();
        // Trace: step 1 is "Head "; right moves to step 2, "Turn to head "; right twice reaches
        // step 4, "Destination"; right again wraps to step 1; and left from step 1 wraps back to
        // step 4.
        assertTrue(step(activity).startsWith("Turn to head "));
        // Moving to a step also moves the camera, to zoom 15.
        TestApp.waitFor("the map on step 2", () -> map.getCameraPosition().zoom == 15);
        activity.findViewById(R.id.layout_right_scroll).performClick();
        activity.findViewById(R.id.layout_right_scroll).performClick();
        assertTrue(step(activity).startsWith("Destination"));
        activity.findViewById(R.id.layout_right_scroll).performClick();
        assertEquals(first, step(activity));
        activity.findViewById(R.id.layout_left_scroll).performClick();
        assertTrue(step(activity).startsWith("Destination"));
    }

    @Test
    public void theDirectionsListLeadsBackToTheChosenStep() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        activity.findViewById(R.id.text_turn_by_turn).performClick();
        TestApp.waitFor("the list", () -> "directions_list".equals(TestApp.screen(activity)));
        ListView list = (ListView) activity.findViewById(R.id.list_directions);
        // The list holds the four steps and hides the directions bar while it is shown.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.directions_bar).getVisibility());
        // Row 2 is the third step, so the map comes back showing the step that starts "Continue ".
        TestApp.clickRow(list, 2);
        TestApp.waitFor("back on the map", () -> "map".equals(TestApp.screen(activity)));
        assertTrue(step(activity).startsWith("Continue "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.directions_bar).getVisibility());

        activity.findViewById(R.id.text_turn_by_turn).performClick();
        TestApp.waitFor("the list", () -> "directions_list".equals(TestApp.screen(activity)));
        // Back from the list returns to the map, still in direction mode, with the bar shown
        // again.
        activity.onBackPressed();
        assertEquals("map", TestApp.screen(activity));
        assertTrue(TestApp.mapFragment(activity).isDirectionMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.directions_bar).getVisibility());
    }

    @Test
    public void changingAnEndAsksForTheRouteBetweenTheTwo() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        TestApp.waitFor("FROM's address", () -> field(activity, "from").getHint().toString().contains("London"));
        EditText to = field(activity, "to");
        // Searching in TO replaces the destination; 51.539 is the latitude the tests check for
        // Camden's marker.
        to.setText("Camden");
        to.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final GoogleMap map = TestApp.map(activity);
        TestApp.waitFor("the route to Camden", () -> startsAt(map, 51.539));
        assertTrue(field(activity, "to").getHint().toString().contains("Camden"));
        // The route to Camden looks up its start's address for FROM; a late answer would overwrite the swapped hint.
        TestApp.settle();

        // image_left on TO swaps the ends: FROM then shows Camden, and the origin moves to
        // Camden's latitude.
        activity.getSupportFragmentManager().findFragmentByTag("to").getView().findViewById(R.id.image_left).performClick();
        TestApp.waitFor("the route from Camden", () -> field(activity, "from").getHint().toString().contains("Camden")
                && TestApp.mapFragment(activity).getOrigin().latitude == 51.539);
    }

    @Test
    public void anUnknownAddressSaysSoAndTheFieldSearchesAgain() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        TestApp.waitFor("FROM's address", () -> field(activity, "from").getHint().toString().contains("London"));
        EditText from = field(activity, "from");
        from.setText("Atlantis Sunken Quay");
        from.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        // An address with no match gives the INCORRECT_SEARCH dialog and leaves FROM's London hint
        // in place.
        assertEquals(DialogBuilder.DialogType.INCORRECT_SEARCH.toString(), TestApp.dialog(activity));
        assertTrue(from.getHint().toString().contains("London"));
        activity.onBackPressed();
        TestApp.waitFor("dialog closed", () -> TestApp.dialog(activity) == null);

        // An empty search is ignored: after settling, no dialog is showing.
        from.setText("");
        from.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.settle();
        assertEquals(null, TestApp.dialog(activity));
        final GoogleMap map = TestApp.map(activity);
        // The same field still searches after the error, so a valid address then routes from
        // Camden.
        from.setText("Camden");
        from.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor("the route from Camden", () -> startsAt(map, 51.539));
    }

    /** Whether a marker stands at that latitude. */
    private static boolean startsAt(GoogleMap map, double lat) {
        // Checks every marker, start or end, for a latitude within 1e-4; a marker with a null
        // position is skipped.
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() != null && Math.abs(marker.getPosition().latitude - lat) < 1e-4) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backLeavesDirectionModeAndRestoresTheMap() throws Exception {
        final ApplicationEntryActivity activity = directionsToAStation();
        final GoogleMap map = TestApp.map(activity);
        final MapFragment fragment = TestApp.mapFragment(activity);
        TestApp.waitFor("FROM's address", () -> field(activity, "from").getHint().toString().contains("London"));
        EditText from = field(activity, "from");
        from.setText("Camden");
        from.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The origin is Camden before the route is asked for; a route that came after back would turn direction mode on again.
        TestApp.waitFor("the route from Camden", () -> startsAt(map, 51.539));
        // Back leaves direction mode, resets the origin to the device's 51.49, shows the bottom
        // menu again and drops the turn_by_turn fragment.
        activity.onBackPressed();
        assertFalse(fragment.isDirectionMode());
        assertEquals(51.49, activity.getOrigin().latitude, 1e-6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_menu_frame).getVisibility());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("turn_by_turn"));
        // The camera returns near the device latitude at a zoom below the step zoom of 15, and
        // every marker is visible again.
        TestApp.waitFor("the view it had", () -> Math.abs(map.getCameraPosition().target.latitude - 51.49) < 0.01
                && map.getCameraPosition().zoom < 15);
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.isVisible());
        }
    }
}
