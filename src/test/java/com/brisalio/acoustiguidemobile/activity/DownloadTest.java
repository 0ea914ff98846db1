/*
 * Checks how a tour's files reach the device: through the home carousel cards, the download screen
 * and its confirmation, and the download sets that TourDownloader builds per tour and language.
 * Two helpers look up a stop's media file through Datastore and find a carousel card by tour id.
 * Tests assert on whether files exist and on DownloadSet sizes and completion. Tour 102 has stop
 * 205 and tour 101 has stop 201.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.acoustiguidemobile.views.TourDownloadIndecator;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends HomeStartedTest {

    @Before
    public void setUp() throws Exception {
        host.hold(TourActivity.class);
    }

    /**
     * Returns the media id of the first section of type 1 among the stop's sections for that
     * language, or 0 when there is none; a language the stop lacks makes get return null, and the
     * loop then throws.
     */
    private static long audioId(long stopId, String language) {
        for (Stop.StopSectionByLanguage section : Datastore.getStopById(stopId).i18n.get(language).sections)
            if (section.type == 1)
                return section.media;
        return 0;
    }

    private static File audio(long stopId, String language) {
        return Datastore.getFile(audioId(stopId, language));
    }

    /**
     * Walks the spinner's children and matches the Tour kept as the tag of each child's R.id.tag
     * view; returns null when no card has that uid, so callers that chain findViewById throw.
     */
    private View card(long tourId) {
        ViewGroup spinner = (ViewGroup) host.front().findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getChildCount(); i++)
            if (((Tour) spinner.getChildAt(i).findViewById(R.id.tag).getTag()).uid == tourId)
                return spinner.getChildAt(i);
        return null;
    }

    @Test
    public void tourNotOnTheDeviceIsDownloadedThenOpened() {
        // The streaming tour's card shows its download, the downloaded tour's card does not.
        ViewGroup container = (ViewGroup) card(102).findViewById(R.id.fullscreen_download_container);
        assertTrue(container.getChildAt(0) instanceof TourDownloadIndecator);
        assertEquals(0, ((ViewGroup) card(101).findViewById(R.id.fullscreen_download_container)).getChildCount());

        card(102).performClick();
        host.settle(200);
        assertNotNull(host.front(DownloadActivity.class));
        assertTrue(host.tap("Download"));
        // The confirmation states the download size before anything is fetched.
        assertTrue(host.texts().toString().contains("Download 35KB now?"));
        assertTrue(host.tap("Yes"));
        // Waits up to 5000 ms for TourActivity to be started with the tour id as the string extra
        // tourid.
        assertTrue(host.await(5000, () -> host.lastStarted(TourActivity.class) != null));
        assertEquals("102", host.lastStarted(TourActivity.class).getStringExtra("tourid"));
        assertNull(host.front(DownloadActivity.class));
        assertTrue(audio(205, "en").exists());

        // A second open goes straight in.
        int starts = host.started.size();
        card(102).performClick();
        host.settle(200);
        // Exactly one new start, the TourActivity, so no DownloadActivity was opened in between.
        assertEquals(starts + 1, host.started.size());
        assertEquals("102", host.lastStarted(TourActivity.class).getStringExtra("tourid"));
    }

    @Test
    public void streamingToursTakeMandatoryFilesOnlyAndCompleteSetsSaySo() {
        Tour garden = Datastore.getTour(102);
        DownloadSet english = TourDownloader.buildDownloadSet(garden, "en");
        // The English set's size equals the size of stop 205's single file, so that file is the
        // only one the set fetches.
        assertEquals(Datastore.get_file(audioId(205, "en")).size, english.getDownloadSize());
        assertFalse(english.isDownloadComplete());
        // No French file of the streaming tour is mandatory, so there is nothing to fetch.
        assertTrue(TourDownloader.buildDownloadSet(garden, "fr").isDownloadComplete());

        // The other tour takes all its audio: the French files are missing after an English start.
        DownloadSet french = TourDownloader.buildDownloadSet(Datastore.getTour(101), "fr");
        assertFalse(french.isDownloadComplete());
        french.queueDownloads();
        assertTrue(host.await(5000, french::isDownloadComplete));
        // Once the set is complete, it reports 0 bytes left to fetch.
        assertEquals(0, french.getDownloadSize());
        assertTrue(audio(201, "fr").exists());
        // The set that the app's downloader hands out for the same tour and language also reports
        // complete.
        assertTrue(AutourApp.getTourDownloader().getDownloadSet(101, "fr").isDownloadComplete());
    }
}
