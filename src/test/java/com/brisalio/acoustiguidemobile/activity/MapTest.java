/*
 * Checks the map screens: where stop markers land, what a marker's bubble offers and opens,
 * switching between the gallery and garden maps, locating a single stop, and how GPS coordinates
 * are projected onto a map image. It builds on HomeStartedTest, using its host, its site and
 * update(). Tests that edit stop files call update() before opening a map so the change is loaded.
 * Positions are compared in map content coordinates from MapView.screenToContent, within two
 * units, and stop launches are read back through lastStarted.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends HomeStartedTest {

    @Before
    public void setUp() throws Exception {
        // StopActivity is held so that bubble taps can be checked through lastStarted.
        host.hold(StopActivity.class);
    }

    private String mapTitle() {
        // Strips the left-to-right mark the title text may carry, so the result compares equal to
        // the plain map name.
        return ((TextView) host.front().findViewById(R.id.current_map_title)).getText().toString().replace("\u200E", "");
    }

    @Test
    public void mapsShowTheirStopsAndABubbleOpensItsStop() {
        // The location is set inside the garden before the map opens, and the GPS button check
        // further down depends on it.
        host.setLocation(51.5220, -0.1280); // in the garden
        host.tap("Map");
        assertEquals("Main Gallery", mapTitle());
        // A marker sits on its stop's place at the zoom that fits the map.
        MapView map = (MapView) host.front().findViewById(R.id.map);
        View marker = host.find("101");
        // Both views' window positions are read so the marker can be placed relative to the map
        // before it is converted to content coordinates.
        int[] at = new int[2], origin = new int[2];
        marker.getLocationInWindow(at);
        map.getLocationInWindow(origin);
        // Half the marker's width and height is added so that its centre, not its top-left corner,
        // is converted.
        PointF content = map.screenToContent(new PointF(at[0] - origin[0] + marker.getWidth() / 2f, at[1] - origin[1] + marker.getHeight() / 2f));
        // A zoom scale below 1 means the map is shrunk to fit, so the position check passes
        // through a real scaling rather than an identity.
        assertTrue(map.zoomScale() < 1);
        assertEquals(120, content.x, 2);
        assertEquals(110, content.y, 2);

        assertTrue(host.tap("102"));
        assertNotNull(host.find("Portrait of a Young Weaver"));
        assertTrue(host.tap("Portrait of a Young Weaver"));
        assertEquals(202, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));

        // The map menu switches to the garden, whose tour still needs its download.
        assertTrue(host.tap("More"));
        assertTrue(host.tap("Sculpture Garden"));
        // Switching maps is not immediate, so the test settles for 500 ms before reading the
        // title.
        host.settle(500);
        assertEquals("Sculpture Garden", mapTitle());
        // The visitor is in the garden: the GPS button shows.
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.gps_icon).getVisibility());
        assertTrue(host.tap("105"));
        assertTrue(host.tap("The Reader"));
        assertNotNull(host.front(DownloadActivity.class));
        host.tap("Download");
        host.tap("Yes");
        // The wait ends when the map screen is back in front after the download.
        assertTrue(host.await(5000, () -> host.front(MapActivity.class) != null));
        // Once downloaded, the same bubble opens its stop, and the bubble of another stop opens that stop.
        assertTrue(host.tap("The Reader"));
        assertEquals(205, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));
        assertTrue(host.tap("106"));
        assertTrue(host.tap("Wave"));
        assertEquals(206, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));
    }

    /** Opens the map screen on the Sculpture Garden, through its map menu. */
    private void openGarden() {
        host.tap("Map");
        assertTrue(host.tap("More"));
        assertTrue(host.tap("Sculpture Garden"));
        host.settle(500);
    }

    @Test
    public void theBubbleShowsADownloadOnlyForAToursStopThatNeedsIt() throws Exception {
        // The Blue Room, of the downloaded Highlights, moves into the garden.
        site.edit("204", "gallery:120,290", "garden:51.5220,-0.1280");
        // Both the location prefix and the map field are changed, so stop 204 moves to the garden
        // map in both places.
        site.edit("204", "\"map\": \"gallery\"", "\"map\": \"garden\"");
        // update() reloads the edited site so the map opens with the moved stop.
        update();
        openGarden();
        assertTrue(host.tap("105"));
        // Stop 105's tour still needs its download, so its bubble shows the notice; stop 104's
        // bubble must not.
        assertNotNull(host.find("Not downloaded"));
        assertTrue(host.tap("104"));
        assertNotNull(host.find("The Blue Room"));
        assertNull(host.find("Not downloaded"));
    }

    @Test
    public void aStopWithoutLocationIsLeftOffItsMap() throws Exception {
        // The trailing comma is removed with the location line so the stop's JSON stays valid.
        site.edit("207", "\"location\": \"garden:51.5214,-0.1267\",", "");
        update();
        openGarden();
        assertEquals("Sculpture Garden", mapTitle());
        MapView map = (MapView) host.front().findViewById(R.id.map);
        int[] at = new int[2], origin = new int[2];
        host.find("107").getLocationInWindow(at);
        map.getLocationInWindow(origin);
        // The marker with no location lies above and to the left of the map's origin, off the
        // shown area, while stop 105's marker still opens its bubble.
        assertTrue(at[0] < origin[0] && at[1] < origin[1]);
        assertTrue(host.tap("105"));
        assertNotNull(host.find("The Reader"));
    }

    @Test
    public void locateShowsTheStopOnItsMap() throws Exception {
        // The stop screen is started directly with stop id 203 instead of through the map.
        host.start(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopid", 203L));
        // The header button is tapped first to reveal the Locate action.
        host.tap("@header_x");
        assertTrue(host.tap("Locate"));
        ShowOnMapActivity located = host.front(ShowOnMapActivity.class);
        assertNotNull(located);
        assertEquals("Main Gallery", ((TextView) located.findViewById(R.id.header_title)).getText().toString());
        MapView map = (MapView) located.findViewById(R.id.map);
        // Locating zooms all the way in, and the centre of the view then falls on the stop's
        // place, about 280 by 300 in content coordinates.
        assertEquals(map.maxZoomScale(), map.zoomScale(), 0.001f);
        PointF centre = map.screenToContent(new PointF(map.getWidth() / 2f, map.getHeight() / 2f));
        assertEquals(280, centre.x, 2);
        assertEquals(300, centre.y, 2);

        // A stop whose tours are all hidden from the map is located too.
        site.edit("101", ",beacons", ",beacons,show_on_map=false");
        // After the edit adds show_on_map=false in file 101, the site is reloaded and stop 203 is
        // opened again so the change is read.
        update();
        host.start(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopid", 203L));
        host.tap("@header_x");
        assertTrue(host.tap("Locate"));
        assertNotNull(host.front(ShowOnMapActivity.class));
        assertNotNull(host.find("Still Life with Lemons"));
    }

    @Test
    public void toursShowTheirMapsAndGpsMapsProjectLocations() {
        // getMaps returns one map for each of ids 101 and 102, and both maps in gallery, garden
        // order for -1.
        assertEquals(Collections.singletonList("gallery"), names(NavMapView.getMaps(101)));
        assertEquals(Collections.singletonList("garden"), names(NavMapView.getMaps(102)));
        assertEquals(java.util.Arrays.asList("gallery", "garden"), names(NavMapView.getMaps(-1)));

        SiteMap garden = Datastore.getVersionByName("garden", SiteMap.class);
        // A MapView is built and laid out at 320 by 400 around a 600 by 400 image, so projected
        // positions come out in image pixels.
        MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
        PanZoomableImageView image = new PanZoomableImageView(RuntimeEnvironment.getApplication());
        image.setImageBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        map.setDelegate(image);
        map.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 320, 400);
        // An anonymous subclass with empty callbacks and no stops is enough, since only its
        // projection methods are exercised.
        MapUtil.Delegate delegate = new MapUtil.Delegate(Collections.<Stop>emptyList(), false, map, garden) {
            @Override
            public void onAnnotationActivated(int type, int index, View view) {
            }

            @Override
            protected boolean showTourInBubble() {
                return false;
            }
        };
        // The corners of the garden map: 51.5230, -0.1300 maps to the top-left pixel and 51.5210,
        // -0.1260 to the bottom-right pixel at 600 by 400.
        assertEquals(new Point(0, 0), delegate.coordinateToPosition(51.5230, -0.1300));
        assertEquals(new Point(600, 400), delegate.coordinateToPosition(51.5210, -0.1260));
        // Half way in longitude is half way across; Mercator puts the middle latitude a little
        // below half way down.
        Point middle = delegate.coordinateToPosition(51.5220, -0.1280);
        assertEquals(300, middle.x, 1);
        assertEquals(200, middle.y, 1);
        // Latitude 51.5240 is north of the top edge at 51.5230, so its point falls off the map
        // area.
        assertTrue(delegate.isPointOffMapArea(delegate.coordinateToPosition(51.5240, -0.1280)));
    }

    private static java.util.List<String> names(java.util.List<SiteMap> maps) {
        // Names are collected in list order, so the comparisons above also check the order of the
        // maps.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (SiteMap map : maps)
            names.add(map.name);
        return names;
    }
}
