/*
 * Drives the keypad and QR camera screens end to end under Robolectric, against a site fixture
 * whose files a test may edit before the app first starts. Each test starts the app with
 * LoaderTest.firstStart on a fresh Host, moves between screens by tapping labels, and checks
 * either text found on screen or the extras of the last StopActivity or TourActivity launched.
 * Keypad tests type a code one digit at a time with typeCode and read the entered code back with
 * code(). Camera tests show an image file to the camera instead.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brisalio.Host;
import com.brisalio.Site;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.LoaderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KeypadCameraTest {
    /**
     * Fixture site, created anew before each test and closed in tearDown. The parallel numbering
     * test edits its files before firstStart so that the first load sees the changes.
     */
    private Site site;
    private Host host;

    @Before
    public void setUp() throws Exception {
        site = new Site();
        // StopActivity and TourActivity are passed to hold, and the tests read their launches back
        // through lastStarted.
        host = new Host().hold(StopActivity.class, TourActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    private void typeCode(String code) {
        // Each digit is tapped as its own button label, and every tap must land, so a missing key
        // fails the test at that digit.
        for (char digit : code.toCharArray())
            assertTrue(host.tap(String.valueOf(digit)));
    }

    private String code() {
        return ((TextView) host.front().findViewById(R.id.code)).getText().toString();
    }

    @Test
    public void keypadFindsTheStopOfACodeAndOpensIt() {
        LoaderTest.firstStart(host);
        host.tap("Keypad");
        assertNotNull(host.front(KeypadActivity.class));
        typeCode("102");
        assertTrue(host.await(1000, () -> host.find("Portrait of a Young Weaver") != null));
        assertNotNull(host.find("Highlights"));
        assertTrue(host.tap("Portrait of a Young Weaver"));
        // Code 102 is typed but the stop launched has id 202, so the keypad code and the stop id
        // are separate values.
        assertEquals(202, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));
    }

    @Test
    public void keypadCodesAreCappedAndAWrongOneSaysTryAgain() {
        LoaderTest.firstStart(host);
        host.tap("Keypad");
        // Two digits are still a partial code, so the prompt stays; the third digit makes 999,
        // which matches no stop.
        typeCode("99");
        assertNotNull(host.find("Enter a stop number"));
        typeCode("9");
        assertNotNull(host.find("No stop has this number. Try again"));
        // A digit past the longest code starts a new one.
        typeCode("4");
        assertEquals("4", code());
    }

    @Test
    public void parallelNumberingShowsEveryStopOfTheCode() throws Exception {
        // Stop 205's code changes from 105 to 101, so two stops share code 101. The config flag
        // turned on next lets the keypad list both of them.
        site.edit("205", "\"code\": \"105\"", "\"code\": \"101\"");
        // The flag is flipped by a plain text replace on the UTF-8 config, which matches only that
        // exact spacing of the key and value.
        String config = new String(java.nio.file.Files.readAllBytes(new File(site.folder, "files/assets/json/config.json").toPath()), "UTF-8");
        java.nio.file.Files.write(new File(site.folder, "files/assets/json/config.json").toPath(),
                config.replace("\"navigate_parallel_numbering\": false", "\"navigate_parallel_numbering\": true").getBytes("UTF-8"));
        LoaderTest.firstStart(host);
        host.tap("Keypad");
        typeCode("101");
        assertTrue(host.await(1000, () -> host.find("The Harbour at Dawn") != null));
        // The other stop is on the next page, from a tour still to download.
        assertTrue(host.tap("@buttons_right"));
        assertTrue(host.await(1000, () -> host.find("Sculpture Garden") != null));
        assertTrue(host.tap("@result_button"));
        assertNotNull(host.front(DownloadActivity.class));
        host.tap("Download");
        host.tap("Yes");
        // The download runs in the background, so the test waits up to five seconds for the stop
        // to be launched.
        assertTrue(host.await(5000, () -> host.lastStarted(StopActivity.class) != null));
        assertEquals(205, host.lastStarted(StopActivity.class).getLongExtra("stopid", 0));
    }

    @Test
    public void cameraOpensTheTourOfItsCodeAfterTheDownload() throws Exception {
        LoaderTest.firstStart(host);
        host.tap("Scan");
        assertNotNull(host.front(CameraActivity.class));
        host.showToCamera(new File("stubs/site/qr/tour-102.png"));
        assertNotNull(host.front(DownloadActivity.class));
        host.tap("Download");
        host.tap("Yes");
        assertTrue(host.await(5000, () -> host.lastStarted(TourActivity.class) != null));
        // The tour id travels as a string extra, while stop ids are read as long extras.
        assertEquals("102", host.lastStarted(TourActivity.class).getStringExtra("tourid"));
        // The camera screen is found again once the tour has been launched.
        assertNotNull(host.front(CameraActivity.class));
    }

    @Test
    public void cameraSaysWhenACodeIsNotOurs() throws Exception {
        LoaderTest.firstStart(host);
        host.tap("Scan");
        host.showToCamera(new File("stubs/site/qr/not-ours.png"));
        assertNotNull(host.find("This QR code is not recognized"));
        // A foreign code launches no tour at all.
        assertEquals(null, host.lastStarted(TourActivity.class));
    }
}
