/*
 * Shows one stop on its site map. onCreate reads the stop id from the intent, finds the stop,
 * derives a map name from it, and loads that site map and its image delegate; if the name or the
 * delegate comes back null, nothing on the map view is set up. Otherwise an annotation delegate
 * built around just this stop is attached to the map view, the stop is selected, and every
 * recalculation zooms in on its position. onStart and onStop open and close a timed analytics
 * event that carries the map name.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Util;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

public class ShowOnMapActivity extends AudioActivityBase {
    /**
     * Intent extra key for the stop's uid as a long; StopActivity.showOnMap fills it.
     */
    public final static String EXTRA_STOPID = "StopId";
    /**
     * Set in onCreate and read in onStart; it stays null when the stop yields no map name, and
     * onStart then logs an empty string.
     */
    String mapName;

    /*
     * (non-Javadoc)
     *
     * @see com.brisalio.acoustiguidemobile.activity.AudioActivityBase
     * #onCreate(android.os.Bundle)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_show_on_map);

        // A missing extra gives 0, which goes straight to the datastore lookup.
        long stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        Stop stop = Datastore.getStopById(stopId);
        mapName = MapUtil.mapNameFromStop(stop);
        // Without a map name no map is loaded and the header title is left as the layout has it.
        if (null != mapName) {
            SiteMap map = Datastore.getVersionByName(mapName, SiteMap.class);
            final PanZoomDelegate pzd = MapUtil.loadMapImage(this, map);
            // A null delegate means no map image was loaded, so the map view, its annotations and
            // the title are all left unset.
            if (null != pzd) {
                final MapView mapView = (MapView) findViewById(R.id.map);
                // The annotation list holds only this stop, so index 0 in selectStop and in
                // getAnnotationPosition(0, 0) both refer to it.
                final MapUtil.Delegate delegate = new MapUtil.Delegate(ImmutableList.of(stop), MapUtil.isVector(pzd), mapView, map) {

                    @Override
                    public void updateAnnotationView(int index, int position, View view) {
                        super.updateAnnotationView(index, position, view);
                        // Annotation index 1 is made non-clickable; every other index keeps
                        // whatever the base delegate set.
                        if (index == 1) {
                            view.setClickable(false);
                        }
                    }

                    // Empty on purpose, so activating an annotation does nothing on this screen.
                    @Override
                    public void onAnnotationActivated(int index, int position, View view) {
                    }

                    @Override
                    protected boolean showTourInBubble() {
                        return false;
                    }
                };

                mapView.setDelegate(pzd);
                mapView.getAnnotationLayout().setConfig(new MapUtil.Config());
                mapView.getAnnotationLayout().setDelegate(delegate);
                delegate.selectStop(0);

                // On every recalculation the view zooms fully in on the content point of
                // annotation 0, the single stop.
                mapView.setOnRecalcListener(new PanZoomView.OnRecalcListener() {
                    @Override
                    public void onRecalc(PanZoomView pzv) {
                        mapView.maxZoomToContentPoint(delegate.getAnnotationPosition(0, 0));
                    }
                });

                TextView map_title = (TextView) findViewById(R.id.header_title);
                // The map title is chosen for the current language.
                map_title.setText(Util.byLanguage(map.title));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The third argument to logEvent, true, makes this a timed event, and onStop closes it
        // with endTimedEvent.
        ImmutableMap<String, String> flurryParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME, mapName == null ? "" : mapName)
                .build();

        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_MAP_VIEWED, flurryParams, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_MAP_VIEWED);

        super.onStop();
    }

    /**
     * Takes the sender view so it can serve as a click handler; it just runs the back logic.
     */
    public void onBack(View sender) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of using the base back behaviour.
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Audio keeps playing past onStop only when the inherited goingBack flag is set.
        return goingBack;
    }
}
