/*
 * Drives stop screens and the menu to check favourites, sharing and registration. open() starts
 * StopActivity for a stop id, and favourite() marks a stop through the header's menu and then
 * closes it. register() opens the registration form from the menu, types an address and taps the
 * terms control. Shared text is checked on the intents the host records as handed outside the app
 * and on the posts SocialService.TWITTER records. Registration is checked against the site server,
 * which the tests stop, restart and edit through the inherited site.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brisalio.HomeStartedTest;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.IrregularGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import social.SocialService;

@RunWith(RobolectricTestRunner.class)
public class FavouritesShareRegisterTest extends HomeStartedTest {

    private StopActivity open(long stopId) {
        // Starts the activity directly from an intent carrying the stop id as the long extra
        // stopid, without going through the home screen.
        return (StopActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stopid", stopId));
    }

    /**
     * Needs the stop's header menu to offer Favourite; the stop screen is finished afterwards, so
     * each call leaves no StopActivity behind.
     */
    private void favourite(long stopId) {
        StopActivity stop = open(stopId);
        host.tap("@header_x");
        assertTrue(host.tap("Favourite"));
        stop.finish();
        host.settle(200);
    }

    @Test
    public void favouritesListTheMarkedStopsAndDeleteInEdit() {
        favourite(201);
        favourite(203);
        host.tap("Menu");
        assertTrue(host.tap("Favourites"));
        FavouritesActivity favourites = host.front(FavouritesActivity.class);
        IrregularGridView grid = (IrregularGridView) favourites.findViewById(R.id.grid);
        // Two stops were marked, 201 and 203, so the grid holds two items.
        assertEquals(2, grid.getGridViewCount());
        // The title is awaited for up to 1000 ms, since it may appear after the grid has counted
        // its items.
        assertTrue(host.await(1000, () -> host.find("Still Life with Lemons") != null));
        assertTrue(host.tap("Edit"));
        assertTrue(host.await(1000, () -> host.find("@delete_button") != null));
        assertTrue(host.tap("@delete_button"));
        // One delete in edit mode takes the grid from 2 items to 1; Clear then removes the rest.
        assertEquals(1, grid.getGridViewCount());
        host.tap("Done");
        host.tap("Clear");
        assertEquals(0, grid.getGridViewCount());
        assertNotNull(host.find("You have no favourites yet. Tap the heart on a stop to add it."));
    }

    @Test
    public void sharingByMailHandsOnTheFilledText() {
        open(201);
        host.tap("@header_x");
        assertTrue(host.tap("Share"));
        assertTrue(host.tap("Email"));
        assertTrue(host.await(2000, () -> host.front(AGMShareActivity.class) != null));
        assertTrue(host.tap("@share_button_post"));
        // The post hands a chooser to the system, and the mail intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("I am listening to The Harbour at Dawn at the museum.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A stop to see at the Alder Street Museum of Art", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(host.find("Your post was shared."));
    }

    @Test
    public void sharingToASocialServicePostsThroughItsStandIn() {
        open(201);
        host.tap("@header_x");
        host.tap("Share");
        assertTrue(host.tap("Twitter"));
        assertTrue(host.await(2000, () -> host.front(AGMShareActivity.class) != null));
        host.tap("@share_button_post");
        // The text depends on the provider: a short hashtag form for Twitter, against the sentence
        // form used for mail.
        assertTrue(SocialService.TWITTER.posts().contains("Listening to The Harbour at Dawn #museum"));
        assertNotNull(host.find("Your post was shared."));
        host.tap("Done");
        assertNull(host.front(AGMShareActivity.class));
    }

    @Test
    public void shareTextFollowsTheSharingFileThenTheDefault() {
        StopActivity stop = open(202);
        StopHeaderView header = (StopHeaderView) stop.findViewById(R.id.header);
        assertEquals("Listening to Portrait of a Young Weaver #museum", header.getPostTextByProvider("Twitter"));
        assertEquals("I am listening to Portrait of a Young Weaver at the museum.", header.getPostTextByProvider("Facebook"));
        // A language the sharing file lacks falls back to the app's default text.
        Datastore.set_language("de");
        assertEquals("I am enjoying {{title}} with the museum audio guide.".replace("{{title}}", ""), header.getPostTextByProvider("Email"));
    }

    /**
     * Leaves the form open with the address typed and the terms control tapped once; callers check
     * the submit button's state themselves.
     */
    private RegisterActivity register(String email) {
        host.tap("Menu");
        assertTrue(host.tap("Register"));
        RegisterActivity form = host.front(RegisterActivity.class);
        host.type("@email_edit_text", email);
        host.tap("@terms_button_image");
        return form;
    }

    @Test
    public void registrationReachesTheBackendOrSaysItFailed() throws Exception {
        RegisterActivity form = register("visitor@example.org");
        assertTrue(form.findViewById(R.id.register_submit_button).isClickable());
        // Stopping the server makes the first submission fail; site.start() reuses the port and
        // saves the address again, so the retry after Yes reaches the server.
        site.stop();
        assertTrue(host.tap("Submit"));
        assertTrue(host.await(3000, () -> form.findViewById(R.id.fail_dialog).isShown()));
        site.start();
        assertTrue(host.tap("Yes"));
        assertTrue(host.await(3000, () -> form.findViewById(R.id.success_dialog).isShown()));
        // The first recorded registration body is JSON that carries the typed address.
        assertTrue(site.server.registrations().get(0).contains("\"email\":\"visitor@example.org\""));
    }

    @Test
    public void aWrongEMailKeepsSubmitOffAndARefusalShowsTheFailDialog() throws Exception {
        RegisterActivity form = register("visitor.example.org");
        // An address without @ keeps submit unclickable and shows the error icon.
        assertFalse(form.findViewById(R.id.register_submit_button).isClickable());
        assertEquals(View.VISIBLE, form.findViewById(R.id.register_email_error_icon).getVisibility());
        host.type("@email_edit_text", "visitor@example.org");
        host.tap("@terms_button_image");
        host.tap("@terms_button_image");
        assertTrue(form.findViewById(R.id.register_submit_button).isClickable());
        // The backend refuses registrations for a site it does not serve.
        site.edit("../site", "\"uid\": 4711", "\"uid\": 4712");
        host.tap("Submit");
        assertTrue(host.await(3000, () -> form.findViewById(R.id.fail_dialog).isShown()));
    }
}
