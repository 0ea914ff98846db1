/*
 * Exercises the stop screen: its sections, header actions and favourites, audio playback with its
 * slideshow and transcript, video, and the zoom screen for images. Tests open a stop straight from
 * an intent with open(), switch sections through the footer list with section(), and send raw taps
 * to the zoom window with touch(). ShowOnMapActivity is held so the show-on-map action can be
 * checked through lastStarted. tearDown unloads the shared AudioController player so one test's
 * playback does not carry into the next.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.widget.InfiniteSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class StopTest extends HomeStartedTest {

    @Before
    public void setUp() throws Exception {
        host.hold(ShowOnMapActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        AudioController.get().unloadPlayer();
    }

    private StopActivity open(long stopId) {
        // The id goes in as a long, matching the long extra that the other tests read back with
        // getLongExtra.
        return (StopActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopid", stopId));
    }

    /** Opens a section through the footer's section list. */
    private void section(String title) {
        assertTrue(host.tap("More"));
        assertTrue(host.tap(title));
        // Settles for 400 ms so the chosen section has switched in before the test reads it.
        host.settle(400);
    }

    private static void touch(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap. Both go to the root so the
        // window's own dispatch picks the target.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void stopShowsItsSectionsAndBackClosesHeaderFooterThenScreen() {
        StopActivity stop = open(202);
        assertNotNull(host.find("The portrait"));
        section("Her story");
        assertNotNull(host.find("Who was the young weaver?"));
        assertEquals(View.VISIBLE, stop.findViewById(R.id.player_controls).getVisibility());

        // The favourite toggles from the header, and stays.
        assertTrue(host.tap("@header_x"));
        assertTrue(host.tap("Favourite"));
        // The favourite is stored, and a second open of the same stop shows the Favourited state.
        assertTrue(Favorites.isFavorite(Datastore.getStopById(202)));
        StopActivity again = open(202);
        host.tap("@header_x");
        assertNotNull(host.find("Favourited"));
        // The first back only closes the header, so the screen stays open.
        host.back();
        assertFalse(again.isFinishing());
        assertTrue(host.tap("More"));
        assertNotNull(host.find("Her story"));
        host.back();
        assertNull(host.find("Her story"));
        assertFalse(again.isFinishing());
        host.back();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aSectionWithoutTitleShowsTheStopTitle() throws Exception {
        // Once that section's title is empty, the section list shows it as 2, and choosing it puts
        // the stop's title in the title view.
        site.edit("201", "\"title\": \"Details\",", "\"title\": \"\",");
        update();
        StopActivity stop = open(201);
        TextView title = (TextView) stop.findViewById(R.id.stop_title);
        assertEquals("About the painting", title.getText().toString().replace("\u200E", ""));
        section("2");
        assertEquals("The Harbour at Dawn", title.getText().toString().replace("\u200E", ""));
    }

    @Test
    public void aSingleHeaderActionStaysAfterUse() throws Exception {
        // With favourites and every share option turned off, show-on-map is the only header action
        // left.
        config("{\"navigate_favourites_enabled\": false, \"stop_share_email_enabled\": false,"
                + " \"stop_share_facebook_enabled\": false, \"stop_share_twitter_enabled\": false}");
        StopActivity stop = open(203);
        // Tapping twice checks that the single action is still there after its first use.
        for (int i = 0; i < 2; i++) {
            assertTrue(host.tap("@show_on_map"));
            host.settle(300);
        }
        assertNotNull(host.lastStarted(ShowOnMapActivity.class));
        assertTrue(stop.findViewById(R.id.show_on_map).isShown());
    }

    @Test
    public void audioPlaysWithItsTranscriptAndSlideshow() {
        StopActivity stop = open(202);
        section("Her story");
        // Before playing, the remaining time shows the full 11 seconds of the track.
        assertEquals("0:11", ((TextView) stop.findViewById(R.id.player_time_remaining)).getText().toString());
        assertTrue(host.tap("@player_playpause"));
        assertTrue(AudioController.get().isPlaying());
        // After 3.4 s the elapsed time reads 0:03, past the 3 s slide at index 1. Three more
        // seconds pass the 6 s slide at index 2.
        host.settle(3400);
        assertEquals("0:03", ((TextView) stop.findViewById(R.id.player_time_elapsed)).getText().toString());
        // The slide that starts at 3 s shows.
        assertEquals(1, ((InfiniteSpinner) stop.findViewById(R.id.media_spinner)).getSelectedIndex());
        host.settle(3000);
        assertEquals(2, ((InfiniteSpinner) stop.findViewById(R.id.media_spinner)).getSelectedIndex());

        assertTrue(host.tap("Transcript"));
        assertTrue(((TextView) stop.findViewById(R.id.media_transcript)).getText().toString().contains("Jonas Berg met this young weaver"));
        assertTrue(stop.findViewById(R.id.media_transcript).isShown());
        host.tap("Transcript");
        assertFalse(stop.findViewById(R.id.media_transcript).isShown());

        host.tap("@player_playpause");
        assertFalse(AudioController.get().isPlaying());
    }

    @Test
    public void aSlideshowStartingLateBeginsBlankAndReachesItsLastSlide() throws Exception {
        // The three slide times move from 0, 3 and 6 to 1, 2 and 3 seconds, so the credit stays
        // empty until one second has played.
        site.edit("202", "\"The mill by the river\", \"time\": 0", "\"The mill by the river\", \"time\": 1");
        site.edit("202", "\"time\": 3}", "\"time\": 2}");
        site.edit("202", "\"time\": 6}", "\"time\": 3}");
        update();
        StopActivity stop = open(202);
        section("Her story");
        TextView credit = (TextView) stop.findViewById(R.id.media_credits);
        assertEquals("", credit.getText().toString());
        host.tap("@player_playpause");
        host.settle(1400);
        // The credit text carries a leading left-to-right mark.
        assertEquals("\u200EThe mill by the river", credit.getText().toString());
        host.settle(2000);
        // The spinner index counts the leading blank, so the third slide is index 3 while Zoom
        // reads 3 of 3.
        assertEquals(3, ((InfiniteSpinner) stop.findViewById(R.id.media_spinner)).getSelectedIndex());
        assertEquals("\u200EThe purple shawl", credit.getText().toString());
        host.tap("Zoom");
        assertNotNull(host.find("3 of 3"));
    }

    @Test
    public void audioKeepsPlayingIntoZoomAndStopsWhenTheStopCloses() {
        StopActivity stop = open(202);
        section("Her story");
        host.tap("@player_playpause");
        host.tap("Zoom");
        assertNotNull(host.front(ZoomActivity.class));
        assertTrue(AudioController.get().isPlaying());
        host.back();
        assertEquals(stop, host.front());
        assertTrue(AudioController.get().isPlaying());
        host.back();
        // Closing the stop leaves the controller with no track and a duration of 0.
        assertEquals(0, AudioController.get().getDuration());
    }

    @Test
    public void videoOpensThePlayerOnTheStream() throws Exception {
        // The video's credit is its image's.
        site.edit("203", "\"images\": []", "\"images\": [{\"image_id\": 0, \"thumbnail_id\": 0, \"description\": \"The artist at work\", \"time\": 0}]");
        // update() loads the added image at time 0, which gives the video section a credit to
        // show.
        update();
        StopActivity stop = open(203);
        section("How it was painted");
        assertTrue(stop.findViewById(R.id.media_control_credit).isShown());
        assertTrue(host.tap("Fullscreen"));
        VideoPlayerActivity player = host.front(VideoPlayerActivity.class);
        assertNotNull(player);
        String stream = player.getIntent().getData().toString();
        // The stream URL must use the local server's streaming path, and the URL is passed as the
        // failure message.
        assertTrue(stream, stream.startsWith(site.server.address() + "/api/3.0/a/acoustiguide/s/"));
        HttpURLConnection part = (HttpURLConnection) new URL(stream).openConnection();
        // Requesting bytes 0 to 99 checks that the stream answers range requests with a 206 and
        // exactly those 100 bytes.
        part.setRequestProperty("Range", "bytes=0-99");
        assertEquals(206, part.getResponseCode());
        assertEquals(100, part.getContentLength());
    }

    @Test
    public void zoomSwipesImagesAndTapsShowOrHideTheBars() {
        open(202);
        assertTrue(host.tap("Zoom"));
        ZoomActivity zoom = host.front(ZoomActivity.class);
        assertNotNull(host.find("1 of 2"));
        // The previous arrow is disabled on the first image, and the next arrow on the last.
        assertFalse(zoom.findViewById(R.id.previous_arrow).isEnabled());
        assertTrue(host.tap("@next_arrow"));
        assertNotNull(host.find("2 of 2"));
        assertFalse(zoom.findViewById(R.id.next_arrow).isEnabled());
        assertNotNull(host.find("Her hands on the loom"));

        View root = zoom.getWindow().getDecorView();
        // A tap at the window centre hides the header after the one second settle, and a second
        // tap shows it again.
        touch(root, root.getWidth() / 2f, root.getHeight() / 2f);
        host.settle(1000);
        assertEquals(View.GONE, zoom.findViewById(R.id.header).getVisibility());
        touch(root, root.getWidth() / 2f, root.getHeight() / 2f);
        host.settle(1000);
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.header).getVisibility());
    }
}
