/*
 * Displays one stop. onCreate loads the stop from the intent id, picks its version for the current
 * language, and passes the stop to the header, section and footer views, with the section view set
 * as the footer's section listener. Back presses are offered first to the header, then to the
 * footer, and only finish the activity if neither consumes them. Static helpers open the zoom,
 * video and map screens for a stop. A timed analytics event spans onStart to onStop, the audio
 * player is unloaded in onDestroy, and on tablets the screen layout is forced to extra-large on
 * resume and on configuration change.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.StopFooterView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.File;

public class StopActivity extends AudioActivityBase {
    /**
     * Lower-case key, so it cannot be swapped with the "StopId" keys used by ShowOnMapActivity and
     * ZoomActivity.
     */
    public final static String EXTRA_STOPID = "stopid";

    /**
     * Set in onCreate and read in onStart for the analytics title; onStart logs an empty string if
     * it is null.
     */
    private Stop.StopByLanguage localeStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_stop);

        // A missing extra gives 0, passed straight to the lookup.
        long stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        Stop stop = Datastore.getStopById(stopId);
        StopSectionView section_view = (StopSectionView) findViewById(R.id.section_view);
        StopFooterView footerView = (StopFooterView) findViewById(R.id.footer);
        // stop.i18n is read without a null check, so the lookup must find a stop here.
        localeStop = Util.byLanguage(stop.i18n);
        setTitle(AMConfig.htmlLight(localeStop.title));
        ((StopHeaderView) findViewById(R.id.header)).setStop(stop);
        section_view.setStop(stop);
        footerView.setStop(stop);
        // Footer section events go to the section view through this listener.
        footerView.setSectionListener(section_view);

        // Hides the spinner, both time labels and the seek bar from accessibility services.
        ViewCompat.setImportantForAccessibility(findViewById(R.id.media_spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_elapsed), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_remaining), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_seekbar), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ImmutableMap<String, String> flurryParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_NAME, localeStop == null ? "" : localeStop.title)
                .build();

        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_STOP_VIEWED, flurryParams, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_STOP_VIEWED);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the forced tablet layout each time the activity comes back to the front.
        ensureConfiguration();
    }

    @Override
    protected void onDestroy() {
        // Releases the player held by the shared AudioController when this activity is destroyed.
        AudioController.get().unloadPlayer();
        super.onDestroy();
    }

    public void onBack(View sender) {
        // The back button inside the header carries a string tag that picks the kind of back
        // action.
        ImageButton back_button = (ImageButton) ((StopHeaderView) findViewById(R.id.header)).findViewById(R.id.back);
        String back_button_tag = (String) back_button.getTag();

        // Tag "x" runs the header/footer back chain; any other tag, including null (equals handles
        // it), finishes at once.
        if ("x".equals(back_button_tag)) {
            onBackPressed();
        } else {
            finish();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The header reports true when it handled the back press itself.
        boolean zoomed = ((StopHeaderView) findViewById(R.id.header)).onBack();

        // if zoomed we'll handle this at the header level, otherwise pass this
        // the footer.
        if (!zoomed) {
            zoomed = ((StopFooterView) findViewById(R.id.footer)).onBack();
        }

        // if neither the header or footer need to deal with this, we'll end it
        // here.
        if (!zoomed) {
            // Reached only when both header and footer returned false.
            finish();
        }
    }

    /**
     * The context must be a StopActivity, or the cast throws a ClassCastException.
     */
    public static void startZooming(Context context, Stop stop, int section_index, int image_index) {
        StopActivity activity = (StopActivity) context;

        // Audio is paused before zooming unless the config allows play to continue during zoom.
        if (AMConfig.isContinuePlayOnZoomEnabled()) {
            // don't pause simple play
        } else {
            AudioController.get().pause();
        }

        // ZoomActivity.onCreate reads these three extras, with 0 as the default for each.
        Intent i = new Intent(context, ZoomActivity.class);
        i.putExtra(ZoomActivity.EXTRA_STOPID, stop.uid);
        i.putExtra(ZoomActivity.EXTRA_SECTIONINDEX, section_index);
        i.putExtra(ZoomActivity.EXTRA_IMAGEINDEX, image_index);

        context.startActivity(i);
    }

    @Override
    protected boolean shouldUnloadAudioOnStop() {
        // Audio is unloaded on stop only when goingBack is set, which is the reverse of
        // shouldContinuePlayingOnStop below.
        return goingBack;
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // True exactly when shouldUnloadAudioOnStop is false, so audio either keeps playing or is
        // unloaded.
        return !goingBack;
    }

    @Override
    protected void resetActivityTranistionFlags() {
        super.resetActivityTranistionFlags();
    }

    /**
     * Nothing starts when the section's media id has no file in the datastore.
     */
    public static void startVideo(Context context, Stop.StopSectionByLanguage section) {
        FileVersion video = Datastore.get_file(section.media);
        Intent intent;

        if (null != video) {
            // Streaming is the default source, replaced below by the local file when one exists.
            String video_address = Hosts.address_for_video_stream(video);
            Uri video_uri = Uri.parse(video_address);
            File video_file = Platform.getFile(video.get_path());

            // prefer the locally stored copy over streaming
            if (null != video_file && video_file.exists()) {
                video_address = video_file.getAbsolutePath();
                video_uri = Uri.fromFile(video_file);
            }

            intent = new Intent(context, VideoPlayerActivity.class);
            // The player gets the URI: a file URI for a local copy, otherwise the parsed stream
            // address.
            intent.setData(video_uri);
            context.startActivity(intent);
        }
    }

    public static void showOnMap(Context context, Stop stop) {
        Intent i = new Intent(context, ShowOnMapActivity.class);
        // Uses ShowOnMapActivity's own key so its onCreate can read the uid back.
        i.putExtra(ShowOnMapActivity.EXTRA_STOPID, stop.uid);
        context.startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ensureConfiguration();
    }

    /**
     * On a tablet, if screenLayout is not exactly SCREENLAYOUT_SIZE_XLARGE, the field is
     * overwritten with that value and updateConfiguration applies it. The test compares the whole
     * field, so a value with extra flag bits besides the extra-large size also counts as different
     * and is replaced by the bare size value.
     */
    private void ensureConfiguration() {
        if (Platform.isTabletDevice(Autour.getActivityContext())
                && getResources().getConfiguration().screenLayout != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            getResources().getConfiguration().screenLayout = Configuration.SCREENLAYOUT_SIZE_XLARGE;
            getResources().updateConfiguration(null, null);
        }
    }
}
