/*
 * Covers push registration, push notifications, in-app alerts, the About screen's featured apps
 * and analytics events. All of it runs on top of HomeStartedTest's started home screen and local
 * site server. Pushes are simulated with push(), which broadcasts a C2DM receive intent to the app
 * and then settles. Server state is read back through site.server.devices(), and intents handed to
 * other apps through host.external. Several tests wait on background work, such as registration or
 * the featured app update, with host.await before they act.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.Autour;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsAboutTest extends HomeStartedTest {

    private void push(String alert) {
        // The app's package name is added as the category, and the message goes in the alert
        // extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(RuntimeEnvironment.getApplication().getPackageName()).putExtra("alert", alert));
        // Settles so the broadcast's work, such as posting the notification, is done before the
        // test looks.
        host.settle(500);
    }

    @Test
    public void theDeviceRegistersForPushOncePerAppVersion() {
        // Registration runs in the background, so the test waits for the first device record to
        // reach the server.
        assertTrue(host.await(3000, () -> site.server.devices().size() == 1));
        assertTrue(site.server.devices().get(0).contains("\"platform\":\"android/release\""));
        host.front().finish();
        host.settle(200);
        host.start(HomeActivity.class);
        host.settle(1000);
        // Restarting home with the same version code adds no second device.
        assertEquals(1, site.server.devices().size());

        // Raising the package's version code to 2 makes the next start register again, giving a
        // second record.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        host.start(HomeActivity.class);
        assertTrue(host.await(3000, () -> site.server.devices().size() == 2));
    }

    @Test
    public void aPushShowsItsNotificationAndTheNewAlertsOnce() throws Exception {
        // A newer alert with no English text is not shown, and the others still are.
        site.edit("../backend/alerts", "{\"data\": [", "{\"data\": [{\"id\": 3, \"i18n\": {\"fr\": {\"text\": \"Nouvelle salle\"}}},");
        // The alert extra set by push() must become the text of the first posted notification.
        push("The garden closes early today");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("The garden closes early today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent is read back through its shadow to find the component
        // it starts.
        assertEquals(Autour.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Each alert of the backend shows once, one after the other.
        java.util.List<String> shown = new java.util.ArrayList<>();
        // The loop ends when no alert screen appears within three seconds. Each pass records the
        // text and closes the alert so the next one can show.
        while (host.await(3000, () -> host.front(InAppAlertActivity.class) != null)) {
            shown.add(((android.widget.TextView) host.front().findViewById(R.id.text)).getText().toString());
            assertTrue(host.tap("Close"));
        }
        // Sorting makes the check ignore the order the alerts showed in. The two expected texts
        // leave out the alert that has only French text.
        java.util.Collections.sort(shown);
        assertEquals(java.util.Arrays.asList("The Sculpture Garden closes at 17:00 today.", "Welcome to the Alder Street Museum of Art."), shown);
        assertNotNull(host.front(HomeActivity.class));
        push("Another message");
        host.settle(1000);
        // A second push while home is in front brings no alert screen back.
        assertNotNull(host.front(HomeActivity.class));
    }

    @Test
    public void aboutShowsTheFeaturedAppsOfTheBackend() {
        // The featured list counts as fetched once the first icon URL points at the local server's
        // icons path.
        String icons = site.server.address() + "/api/1.0/featured/icons/";
        assertTrue(host.await(5000, () -> DynamicAppUpdate.getFeaturedApplicationList().get(0).icon.startsWith(icons)));
        host.tap("Menu");
        assertTrue(host.tap("About this app"));
        AboutActivity about = host.front(AboutActivity.class);
        // Each of the four icons is 96 pixels wide once loaded, against 64 for the layout's
        // placeholder in the next test.
        for (int icon : new int[] { R.id.app1_icon, R.id.app2_icon, R.id.app3_icon, R.id.app4_icon })
            assertEquals(96, ((BitmapDrawable) ((ImageButton) about.findViewById(icon)).getDrawable()).getBitmap().getWidth());
        assertTrue(host.tap("@app2_icon"));
        // The last external intent must carry the link of the second app.
        assertEquals("https://apps.example.org/river-walks", host.external.get(host.external.size() - 1).getDataString());
        assertTrue(host.tap("More apps"));
        assertEquals(Intent.ACTION_VIEW, host.external.get(host.external.size() - 1).getAction());
    }

    @Test
    public void aboutOpensWhileAnIconCannotBeFetched() {
        assertTrue(host.await(5000, () -> DynamicAppUpdate.getFeaturedApplicationList().get(0).icon.startsWith(site.server.address())));
        // Only the first icon is dropped from the file cache before the server stops, so it cannot
        // be fetched again while the others are still cached.
        Autour.getFileCache().removeCachedFile(DynamicAppUpdate.getFeaturedApplicationList().get(0).icon);
        site.stop();
        host.tap("Menu");
        assertTrue(host.tap("About this app"));
        AboutActivity about = host.front(AboutActivity.class);
        // The icon that could not be had keeps the layout's placeholder.
        assertEquals(64, ((BitmapDrawable) ((ImageButton) about.findViewById(R.id.app1_icon)).getDrawable()).getBitmap().getWidth());
        assertEquals(96, ((BitmapDrawable) ((ImageButton) about.findViewById(R.id.app2_icon)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aboutShowsOnlyTheFeaturedAppsThereAre() throws Exception {
        java.nio.file.Path featured = new java.io.File(site.folder, "backend/featured.json").toPath();
        java.util.List<String> entries = java.nio.file.Files.readAllLines(featured);
        // Keeps the first two entries and strips the trailing comma of the second so the file
        // stays valid JSON. This assumes one entry per line, with the opening bracket on the first
        // line.
        java.nio.file.Files.write(featured, java.util.Arrays.asList("[", entries.get(1), entries.get(2).replace("},", "}"), "]"));
        // The update is started by hand so the shortened list is fetched without restarting the
        // app.
        DynamicAppUpdate.startUpdateTask();
        assertTrue(host.await(5000, () -> DynamicAppUpdate.getFeaturedApplicationList().size() == 2));
        host.tap("Menu");
        assertTrue(host.tap("About this app"));
        AboutActivity about = host.front(AboutActivity.class);
        assertTrue(about.findViewById(R.id.app2_icon).isShown());
        assertFalse(about.findViewById(R.id.app3_icon).isShown());
        assertFalse(about.findViewById(R.id.app4_icon).isShown());
        // An icon with no app opens nothing.
        int handed = host.external.size();
        // The handler is called directly because the hidden icon cannot be tapped, and it must add
        // no external intent.
        about.onIconSelected(about.findViewById(R.id.app4_icon));
        host.settle(100);
        assertEquals(handed, host.external.size());
    }

    @Test
    public void screensLogTheirEventsInASession() {
        // At least one session must be open once home has started.
        assertTrue(FlurryAgent.openSessions() > 0);
        host.tap("Menu");
        host.tap("About this app");
        host.back();
        assertTrue(FlurryAgent.loggedEvents().contains(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED));
        assertTrue(FlurryAgent.loggedEvents().contains(Flurry.FLURRY_EVENT_ABOUT_VIEWED));
        // After going back, the About event must no longer be an open timed event; the string only
        // labels the failure.
        assertNull(FlurryAgent.openTimedEvents().contains(Flurry.FLURRY_EVENT_ABOUT_VIEWED) ? "still open" : null);
    }
}
