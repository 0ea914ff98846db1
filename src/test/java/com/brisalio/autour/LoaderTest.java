/*
 * Runs the launcher against a fresh test site and checks how the content is fetched: the first
 * start, with its language choice and download, later starts with and without an update, the retry
 * after a failed connection, which audio lands on the device, and the language and channel
 * prompts. firstStart is a public static helper that walks one host from launch to the home
 * screen. audio finds the file of a stop's first type-1 section, and contentRequests counts the
 * server's requests under the content API path. Each test creates its own Host for each launch it
 * checks.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.Host;
import com.brisalio.Site;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    /**
     * Created before each test and closed after it, so edits to the site do not carry over between
     * tests.
     */
    private Site site;

    @Before
    public void setUp() throws Exception {
        site = new Site();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    private static boolean homeStarted(Host host) {
        // Home counts as reached once the host has a record of HomeActivity having been started.
        return host.lastStarted(HomeActivity.class) != null;
    }

    private static boolean shows(Host host, String text) {
        // Uses a substring match, so a prompt can be checked by its opening words alone.
        for (String shown : host.texts())
            if (shown.contains(text))
                return true;
        return false;
    }

    /** A first start: choose English, accept the download, reach the home screen. */
    public static void firstStart(Host host) {
        host.start(Autour.class);
        // Each step waits for the next button, since the language list and the download prompt
        // appear only after network work.
        assertTrue(host.await(5000, () -> host.find("English") != null));
        assertTrue(shows(host, "Choose the language"));
        host.tap("English");
        assertTrue(host.await(5000, () -> host.find("OK") != null));
        assertTrue(shows(host, "The guide needs to download"));
        host.tap("OK");
        assertTrue(host.await(10000, () -> homeStarted(host)));
    }

    private static File audio(long stopId, String language) {
        // Returns the file of the first section of type 1 in that language, or null when no
        // section has that type.
        for (Stop.StopSectionByLanguage section : Datastore.getStopById(stopId).i18n.get(language).sections)
            if (section.type == 1)
                return Datastore.getFile(section.media);
        return null;
    }

    @Test
    public void firstStartBringsTheContentAndOpensHome() {
        firstStart(new Host());
        assertEquals("en", Datastore.get_language());
        assertNotNull(Datastore.get_active_snapshot());
        assertTrue(Datastore.getFile("assets/json/config.json").exists());
        // The mandatory tour's English audio is on the device, not its French audio.
        assertTrue(audio(201, "en").exists());
        assertFalse(audio(201, "fr").exists());
        // The optional tour's audio stays on the server, even a file marked mandatory.
        assertFalse(audio(205, "en").exists());
        assertFalse(audio(207, "en").exists());
    }

    private long contentRequests() {
        long count = 0;
        // Counts only requests under the content API path and ignores any other traffic to the
        // server.
        for (String request : site.server.requests())
            if (request.contains("/api/3.0/a/acoustiguide/"))
                count++;
        return count;
    }

    @Test
    public void laterStartGoesStraightHome() {
        firstStart(new Host());
        long requests = contentRequests();
        Host again = new Host();
        again.start(Autour.class);
        assertTrue(again.await(5000, () -> homeStarted(again)));
        // No language chooser is shown on a later start.
        assertNull(again.find("English"));
        // Only the configuration and the snapshot were asked for.
        assertEquals(requests + 2, contentRequests());
    }

    @Test
    public void changedSnapshotIsOfferedAsUpdate() throws Exception {
        firstStart(new Host());
        String title = Datastore.getStopById(201).i18n.get("en").title;
        // Edits stop 201's title on the server, which changes the snapshot the next start sees.
        site.edit("201", title, "Renamed");
        Host again = new Host();
        again.start(Autour.class);
        assertTrue(again.await(5000, () -> again.find("Yes") != null));
        assertTrue(shows(again, "An update of"));
        again.tap("Yes");
        assertTrue(again.await(5000, () -> homeStarted(again)));
        // Accepting the update replaces the stored content with the renamed title.
        assertEquals("Renamed", Datastore.getStopById(201).i18n.get("en").title);
    }

    @Test
    public void noServerGivesRetryDialog() throws Exception {
        // With the server stopped, the first start cannot fetch anything and offers Retry.
        site.stop();
        Host host = new Host();
        host.start(Autour.class);
        assertTrue(host.await(5000, () -> host.find("Retry") != null));
        assertTrue(shows(host, "could not reach its server"));
        site.start();
        host.tap("Retry");
        assertTrue(host.await(5000, () -> host.find("English") != null));
    }

    @Test
    public void mandatoryStreamingTourFetchesOnlyItsMandatoryFiles() throws Exception {
        // Marks tour 102 as mandatory before the first start, so its files are fetched with the
        // first download.
        site.edit("102", "mandatory=false", "mandatory=true");
        firstStart(new Host());
        assertTrue(audio(205, "en").exists());
        // Stop 207's audio still stays on the server although its tour is now mandatory.
        assertFalse(audio(207, "en").exists());
        assertTrue(audio(201, "en").exists());
    }

    @Test
    public void newLanguagesAreOfferedAndAnAdminDevicePicksTheServerChannel() throws Exception {
        firstStart(new Host());
        site.edit("../site", "\"languages\": [\"en\", \"fr\"]", "\"languages\": [\"en\", \"fr\", \"de\"]");
        // Adds a device item named with this device's ID, with admin flags for head and staging
        // set and custom cleared.
        java.nio.file.Files.write(new File(site.folder, "items/501.json").toPath(), ("{\"uid\": 501, \"type\": \"device\", \"name\": \""
                + com.brisalio.util.Platform.getDeviceID() + "\", \"links\": true, \"sharing\": true, \"admin\": {\"head\": 1, \"staging\": 1, \"custom\": 0}}").getBytes("UTF-8"));
        Host again = new Host();
        again.start(Autour.class);
        assertTrue(again.await(5000, () -> shows(again, "New languages are available")));
        // Declining the new languages does not skip the content update that follows.
        again.tap("No");
        // The device record comes with this update.
        assertTrue(again.await(5000, () -> again.find("Yes") != null));
        again.tap("Yes");
        assertTrue(again.await(5000, () -> homeStarted(again)));

        Host admin = new Host();
        admin.start(Autour.class);
        // On this device, the third start offers a choice among Staging, Head and Production.
        assertTrue(admin.await(5000, () -> admin.find("Staging") != null));
        assertNotNull(admin.find("Head"));
        assertNotNull(admin.find("Production"));
        admin.tap("Staging");
        assertTrue(admin.await(5000, () -> homeStarted(admin)));
        List<String> requests = site.server.requests();
        // Choosing Staging makes the configuration request with environment=staging; on failure,
        // the message is the last request made.
        assertTrue(requests.get(requests.size() - 1), requests.contains("GET /api/3.0/a/acoustiguide/configuration?environment=staging"));
    }
}
