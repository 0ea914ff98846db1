/*
 * Checks the home screen against the served sample site: the tour carousel and its pager dots, the
 * menu and its HTML page, language change, text size, the navigation buttons, and how config.json
 * reshapes them. setUp passes the screens the home opens to host.hold and keeps the front
 * HomeActivity in home. configure() swaps in a fresh HomeActivity built after the new config is
 * written, so the helpers always read views of the current instance.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.InfiniteSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HomeStartedTest {
    /**
     * Reassigned by configure and by the language test whenever a new HomeActivity replaces the
     * old one; card() reads from it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host.hold(TourActivity.class, DownloadActivity.class, KeypadActivity.class, MapActivity.class, CameraActivity.class);
        home = host.front(HomeActivity.class);
        assertNotNull(home);
    }

    /**
     * Only TourCardCoverView children are matched, and null is returned if none carries the tour
     * id.
     */
    private TourCardCoverView card(long tourId) {
        ViewGroup spinner = (ViewGroup) home.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getChildCount(); i++) {
            View card = spinner.getChildAt(i);
            if (card instanceof TourCardCoverView && ((Tour) card.findViewById(R.id.tag).getTag()).uid == tourId)
                return (TourCardCoverView) card;
        }
        return null;
    }

    /** Replaces the device's config.json and rebuilds the home screen from it. */
    private void configure(String json) throws Exception {
        // The old screen is finished and a new one started 100 ms later, so the checks run against
        // a screen built after the config was written.
        config(json);
        home.finish();
        host.settle(100);
        home = (HomeActivity) host.start(HomeActivity.class);
    }

    @Test
    public void carouselShowsToursInOrderAndOpensOne() {
        InfiniteSpinner spinner = (InfiniteSpinner) home.findViewById(R.id.spinner);
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.pager);
        assertEquals(0, spinner.getSelectedIndex());
        // There is one pager dot per tour card, and the first dot is selected while index 0 is
        // shown.
        assertEquals(2, pager.getChildCount());
        assertTrue(pager.getChildAt(0).isSelected());
        // The title text is trimmed and stripped of U+200E, the left-to-right mark, before
        // comparing.
        assertEquals("Highlights", ((TextView) card(101).findViewById(R.id.title)).getText().toString().trim().replace("\u200E", ""));

        spinner.selectIndex(1);
        // The 300 ms settle lets the spinner come to rest so the pager dot follows the new index.
        host.settle(300);
        assertTrue(pager.getChildAt(1).isSelected());
        assertFalse(pager.getChildAt(0).isSelected());

        card(101).performClick();
        host.settle(100);
        assertEquals("101", host.lastStarted(TourActivity.class).getStringExtra("tourid"));
    }

    @Test
    public void menuOpensItsHtmlPageServedFromTheDevice() throws Exception {
        assertTrue(host.tap("Menu"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_layout).getVisibility());
        for (String entry : new String[] { "Favourites", "Register", "About this app", "Change language", "Text size" })
            assertNotNull(entry, host.find(entry));
        assertTrue(host.tap("Plan your visit"));
        HtmlActivity html = host.front(HtmlActivity.class);
        assertNotNull(html);
        String url = shadowOf((WebView) html.findViewById(R.id.web_content)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/static/assets/html/visit.html"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // The \A delimiter makes next() return the whole body as one token.
        assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("entrance.png"));
        HttpURLConnection image = (HttpURLConnection) new URL(url.replace("visit.html", "entrance.png")).openConnection();
        // The image the page names is fetched from the same folder and must come back as
        // image/png.
        assertEquals("image/png", image.getContentType());
    }

    @Test
    public void changingLanguageRestartsInTheOtherLanguage() {
        host.tap("Menu");
        host.tap("Change language");
        assertTrue(host.await(2000, () -> host.find("Français") != null));
        host.tap("Français");
        // The launcher loads the French content, asking for its download in French.
        assertTrue(host.await(10000, () -> host.find("OK") != null && host.texts().toString().contains("télécharger")));
        host.tap("OK");
        // The new home must be a different instance from the one the test started with.
        assertTrue(host.await(10000, () -> host.front(HomeActivity.class) != null && host.front(HomeActivity.class) != home));
        home = host.front(HomeActivity.class);
        assertEquals("fr", Datastore.get_language());
        assertEquals("Les incontournables", ((TextView) card(101).findViewById(R.id.title)).getText().toString().replace("\u200E", ""));
    }

    @Test
    public void textSizeCyclesAndRebuildsTheScreen() {
        host.tap("Menu");
        host.tap("Text size");
        assertEquals(AMConfig.FontSizes.MEDIUM, home.getFontSize());
        // Medium appears as a font scale of 1.125 in the activity's configuration.
        assertEquals(1.125f, home.getResources().getConfiguration().fontScale, 0.001f);
        host.tap("Text size");
        host.tap("Text size");
        // Three taps reach SMALL here, against two in the config test where large is disabled.
        assertEquals(AMConfig.FontSizes.SMALL, home.getFontSize());
        // The menu stays open after each rebuild.
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_layout).getVisibility());
    }

    @Test
    public void navigationButtonsOpenTheirScreens() {
        host.tap("@navigationBtn0");
        host.tap("@navigationBtn1");
        host.tap("@navigationBtn2");
        // The test only checks that each screen was started, not which button started it.
        assertNotNull(host.lastStarted(KeypadActivity.class));
        assertNotNull(host.lastStarted(MapActivity.class));
        assertNotNull(host.lastStarted(CameraActivity.class));
    }

    @Test
    public void configDecidesMenuEntriesSizesAndButtons() throws Exception {
        // This config turns off the favourites, register and about entries and the keypad, keeps
        // the medium text size but not large, and selects poster cards without a banner.
        configure("{\"navigate_favourites_enabled\": false, \"menu_register_enabled\": false, \"menu_about_this_app_enabled\": false,"
                + " \"menu_text_size_medium_enabled\": true, \"menu_text_size_large_enabled\": false, \"navigate_keypad_enabled\": false,"
                + " \"tour_card\": \"poster_without_banner\"}");
        // Poster cards without banner: the download indicator sits on the poster and goes once the
        // tour is on the device.
        assertEquals(View.GONE, card(102).findViewById(R.id.banner).getVisibility());
        // The indicator view is captured once, and the waits below poll that same view's
        // visibility.
        final View indicator = ((ViewGroup) card(102).findViewById(R.id.poster_nobanner_download_container)).getChildAt(0);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Downloading tour 102's English set hides the indicator within 5000 ms; deleting the tour
        // brings it back.
        AutourApp.getTourDownloader().getDownloadSet(102, "en").queueDownloads();
        assertTrue(host.await(5000, () -> indicator.getVisibility() == View.GONE));
        // Once the tour is deleted, it shows again with the download's size.
        AutourApp.getTourDownloader().deleteTour(Datastore.getTour(102), "en");
        assertTrue(host.await(5000, () -> indicator.getVisibility() == View.VISIBLE));
        assertTrue(indicator.findViewById(R.id.download_size).isShown());
        host.tap("Menu");
        assertNull(host.find("Favourites"));
        assertNull(host.find("Register"));
        assertNull(host.find("About this app"));
        // The config does not mention Change language, so that entry stays.
        assertNotNull(host.find("Change language"));
        // With only the medium size, the cycle is small, medium, small.
        host.tap("Text size");
        assertEquals(AMConfig.FontSizes.MEDIUM, home.getFontSize());
        host.tap("Text size");
        assertEquals(AMConfig.FontSizes.SMALL, home.getFontSize());
        // Without the keypad, the map and camera take the first two buttons.
        assertEquals("map", home.findViewById(R.id.navigationBtn0).getTag());
        assertEquals("camera", home.findViewById(R.id.navigationBtn1).getTag());
        assertEquals(View.GONE, home.findViewById(R.id.navigationBtn2).getVisibility());
    }
}
