/*
 * Checks that FileImageView drops an asynchronous load once a later one replaces it. A Robolectric
 * activity hosts the view before each test. settle alternates short real sleeps with runs of the
 * main looper, so work posted from background threads gets done. The test blocks the first load's
 * supplier on a background thread, starts a second load of an unreadable file, then releases the
 * first and checks that neither load reports success or leaves a drawable.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.common.base.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileImageViewTest {
    /**
     * Relative to the working directory the tests run in.
     */
    private static final File IMAGE = new File("stubs/site/files/images/201-1-thumb.png");
    private FileImageView view;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FileImageView(activity);
        activity.setContentView(view);
    }

    /** Runs the UI thread's work, layout passes included. */
    private void settle() throws InterruptedException {
        // Ten rounds of 20 ms: the real sleep lets background threads post, and idling runs what
        // they posted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Supplier<File> supplier(final File file) {
        return new Supplier<File>() {
            @Override
            public File get() {
                return file;
            }
        };
    }

    @Test
    public void aLoadOvertakenByALaterFileNeitherShowsNorReports() throws Exception {
        final CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1);
        // The image's load, off the UI thread, waits until released.
        Future<Boolean> first = view.setFileAsynchronously(new Supplier<File>() {
            @Override
            public File get() {
                // Blocks only on a background thread; a call from the main looper returns at once.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    loading.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return IMAGE;
            }
        });
        settle();
        // The background load must have started, so the second call overtakes it mid-load.
        assertTrue(loading.await(2, TimeUnit.SECONDS));
        // A later file that cannot be read supersedes it.
        Future<Boolean> second = view.setFileAsynchronously(supplier(new File("stubs/site/files/images/none.png")));
        assertTrue(first.isDone());
        // Overtaking completes the first future at once with false, before its load finishes.
        assertFalse(first.get());
        release.countDown();
        // Gives the released background load time to finish, so any late result it had would be
        // visible.
        Thread.sleep(200);
        settle();
        assertFalse(second.get(2, TimeUnit.SECONDS));
        assertNull(view.getDrawable());
    }
}
