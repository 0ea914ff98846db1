/*
 * Drives the tour screen under Robolectric against the test site, using the inherited host and
 * site fields. open launches TourActivity for a tour id and lets it settle, and shownStops reads
 * the stop titles, in display order, from whichever grid or list the screen's ViewAnimator shows.
 * The tests cover browsing, search, sorting by GPS distance and the beacon-based Near me filter.
 * Beacon sightings are set on the IBeaconManager instance for the application, which tearDown
 * empties. The last test calls the sort orders and the search switch directly, with no screen.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.IrregularGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TourTest extends HomeStartedTest {

    @Before
    public void setUp() throws Exception {
        host.hold(StopActivity.class, KeypadActivity.class, MapActivity.class, CameraActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Sets an empty sighting list so that beacons a test puts in range are not still in range
        // when the next test starts.
        IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).setBeaconsInRange(Collections.<IBeacon>emptyList());
    }

    private TourActivity open(long tourId) {
        // The tour id travels as a String extra named tourid, while the map screen's tourid is
        // later read back as a long.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class).putExtra("tourid", String.valueOf(tourId));
        TourActivity tour = (TourActivity) host.start(intent);
        // Gives the activity time to load its stops before a test inspects the views.
        host.settle(500);
        return tour;
    }

    /** The stop titles the shown grid or list holds, in order. */
    private List<String> shownStops(TourActivity tour) {
        ViewGroup content = (ViewGroup) tour.findViewById(R.id.tour_content);
        View shown = ((android.widget.ViewAnimator) content).getCurrentView();
        // The grid is the last child of the first child of the animator's current view; the same
        // path serves both the grid page and the list page.
        IrregularGridView grid = (IrregularGridView) ((ViewGroup) ((ViewGroup) shown).getChildAt(0)).getChildAt(((ViewGroup) ((ViewGroup) shown).getChildAt(0)).getChildCount() - 1);
        List<String> titles = new ArrayList<>();
        for (View tile : grid.getGridViews()) {
            TextView title = (TextView) tile.findViewById(R.id.title);
            if (title == null) {
                // A list row inflates its views on a posted message.
                host.settle(100);
                // In a list row the title sits inside description_tour when that view exists,
                // otherwise directly under the row's title view.
                title = (TextView) tile.findViewById(tile.findViewById(R.id.description_tour) != null ? R.id.description_tour : R.id.title).findViewById(R.id.title);
            }
            // Drops U+200E left-to-right marks so titles compare equal to plain strings.
            titles.add(title.getText().toString().replace("\u200E", ""));
        }
        return titles;
    }

    @Test
    public void browseStopsAsGridOrListAndOpenOne() {
        TourActivity tour = open(101);
        assertEquals(Arrays.asList("The Harbour at Dawn", "Portrait of a Young Weaver", "Still Life with Lemons", "The Blue Room"), shownStops(tour));
        assertTrue(host.tap("List"));
        // Tapping List switches the animator's current child to the list page.
        assertEquals(R.id.stop_list_view, ((android.widget.ViewAnimator) tour.findViewById(R.id.tour_content)).getCurrentView().getId());
        // Waits up to 2 s for the list's rows to be laid out before tapping one of them.
        assertTrue(host.await(2000, () -> host.find("103") != null));
        assertTrue(host.tap("Still Life with Lemons"));
        // The stop tapped by its title is opened by id, here 203.
        assertEquals(203, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));
        host.tap("@navigationBtn1");
        assertEquals(101, host.lastStarted(MapActivity.class).getLongExtra("tourid", -1));
    }

    @Test
    public void searchNarrowsTheStopsOrSaysNoResults() {
        TourActivity tour = open(101);
        assertTrue(host.type("@query", "lemon"));
        // Each query gets a second to filter before the titles are read.
        host.settle(1000);
        assertEquals(Arrays.asList("Still Life with Lemons"), shownStops(tour));
        host.type("@query", "zebra");
        host.settle(1000);
        assertNotNull(host.find("Sorry, no results"));
        host.type("@query", "");
        host.settle(1000);
        // Clearing the query brings all four stops back and removes the no-results message.
        assertEquals(4, shownStops(tour).size());
        assertNull(host.find("Sorry, no results"));
    }

    @Test
    public void gpsTourSortsByDistanceFromThePosition() {
        TourActivity tour = open(102);
        host.setLocation(51.5213, -0.1266); // beside the last stop of the garden tour
        host.settle(1000);
        List<String> byStop = shownStops(tour);
        assertTrue(host.tap("Sort"));
        assertTrue(host.tap("Sort by distance"));
        host.settle(1500);
        List<String> byDistance = shownStops(tour);
        // Standing beside the third stop in tour order puts it first by distance, and the first
        // stop moves to third.
        assertEquals(byStop.get(2), byDistance.get(0));
        assertEquals(byStop.get(0), byDistance.get(2));
        host.tap("List");
        // The list page shows each stop's distance; the nearest one here reads 0.01 km.
        assertNotNull(host.find("0.01 km"));

        // The sort follows the visitor at the app's next fix, 30 s on.
        host.setLocation(51.5226, -0.1291); // beside the first stop
        // Advances the main looper's clock 30 s so that the next location fix is taken and the
        // sort is redone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle(1500);
        List<String> shown = host.texts();
        // Reads all texts on screen: beside the first stop, it now comes before the third.
        assertTrue(shown.indexOf(byStop.get(0)) < shown.indexOf(byStop.get(2)));
    }

    @Test
    public void aGpsStopWithoutLocationHasNoDistance() throws Exception {
        // Removes stop 207's location from the site, and update() reloads the content, so this GPS
        // stop has no position.
        site.edit("207", "\"location\": \"garden:51.5214,-0.1267\",", "");
        update();
        host.setLocation(51.5213, -0.1266);
        TourActivity tour = open(102);
        host.settle(1000); // the GPS's next fix re-lists the stops
        assertTrue(host.tap("Sort"));
        assertTrue(host.tap("Sort by distance"));
        host.settle(1500);
        // The stop without a position sorts last, after both stops that have a distance.
        assertEquals("Three Cranes", shownStops(tour).get(2));
        host.tap("List");
        // Its distance in the list reads N/A instead of a number.
        assertNotNull(host.find("N/A"));
    }

    @Test
    public void beaconTourShowsTheStopsNearMe() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One beacon 1.5 m away, with major 1 and minor 2, is in range before the tour opens.
        IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).setBeaconsInRange(Arrays.asList(
                new IBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 2, 1.5)));
        TourActivity tour = open(101);
        assertTrue(host.tap("All"));
        assertTrue(host.tap("Near me"));
        // Ranging takes time, so the test waits up to 8 s for the filter to narrow the list to one
        // stop.
        assertTrue(host.await(8000, () -> shownStops(tour).size() == 1));
        assertEquals("Portrait of a Young Weaver", shownStops(tour).get(0));
        assertNotNull(host.find("Near"));
    }

    @Test
    public void nearMeWithBluetoothOffOffersToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TourActivity tour = open(101);
        host.tap("All");
        host.tap("Near me");
        assertNotNull(host.find("Turn on Bluetooth to see the stops near you."));
        // Every stop is still listed, so search stays.
        assertTrue(tour.findViewById(R.id.query).isShown());
        host.tap("Enable");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Bluetooth on turns the tour to the stops near me; Bluetooth off stops ranging.
        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        beacons.setBeaconsInRange(Arrays.asList(new IBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 2, 1.5)));
        // After Enable, a sighting is enough for Near me to narrow the list without another tap.
        assertTrue(host.await(5000, () -> shownStops(tour).size() == 1));
        assertNotNull(host.find("Near"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        beacons.setBeaconsInRange(Arrays.asList(new IBeacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 1, 1.5)));
        host.settle(3000);
        // With Bluetooth off, the sighting of a different beacon (minor 1) is not applied, so the
        // list still shows the stop matched earlier.
        assertEquals(Arrays.asList("Portrait of a Young Weaver"), shownStops(tour));
    }

    @Test
    public void ordersAndSearchLanguages() {
        TourActivity.StopDetails near = new TourActivity.StopDetails(2, 1, 0.5, "3", "b", true, "", null);
        TourActivity.StopDetails far = new TourActivity.StopDetails(0, 2, 2.0, "1", "a", true, "", null);
        TourActivity.StopDetails unknown = new TourActivity.StopDetails(1, 3, TourActivity.INVALID_DISTANCE, "2", "c", false, "", null);
        List<TourActivity.StopDetails> stops = new ArrayList<>(Arrays.asList(near, far, unknown));
        // ByStop yields far, unknown, near: the ascending order of both their first arguments and
        // their number strings.
        Collections.sort(stops, TourActivity.Order.ByStop);
        assertEquals(Arrays.asList(far, unknown, near), stops);
        Collections.sort(stops, TourActivity.Order.ByDistance);
        // ByDistance puts 0.5 before 2.0 and the stop at INVALID_DISTANCE last.
        assertEquals(Arrays.asList(near, far, unknown), stops);
        // Near me keeps GPS stops, and other stops only while a beacon puts them at a distance.
        assertTrue(TourActivity.Order.ByDistance.apply(far));
        assertFalse(TourActivity.Order.ByDistance.apply(unknown));

        for (String language : new String[] { "hk", "zh", "zt", "ko", "ja" }) {
            // Datastore's language is changed for each code in turn, and the search switch is read
            // after each change.
            Datastore.set_language(language);
            assertFalse(language, AMConfig.isSearchEnabled());
        }
        Datastore.set_language("fr");
        // A language outside that list, here French, turns search on.
        assertTrue(AMConfig.isSearchEnabled());
    }
}
