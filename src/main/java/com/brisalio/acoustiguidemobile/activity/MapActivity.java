/*
 * Shows a navigation map for the tour whose id arrives in the intent, placed inside a modal
 * layout. On start it logs a timed map-viewed event. When site maps exist, the event carries the
 * title of the first map in sorted order. Resume and pause are forwarded to the map view, and
 * close or back always finishes.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.util.Util;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class MapActivity extends AudioActivityBase
{
    private NavMapView navMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_modal);

        // Uses -1 when no tour id is given, and that value is passed to the map view unchanged.
        long tourID = this.getIntent().getLongExtra(TourActivity.EXTRA_TOURID, -1);
        navMapView = new NavMapView(this, tourID);

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)this.findViewById(R.id.header_layout);
        headerLayout.addView(navMapView, 0);
        headerLayout.requestLayout();

        TristanTextView title = (TristanTextView)this.findViewById(R.id.navbar_text);
        title.setText(R.string.MAP_TITLE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Only the first map in this order names the analytics event. Any others are ignored here.
        List<SiteMap> maps = Datastore.sortedVersions(new TypeReference<SiteMap>() {}, new Datastore.TaggedOrdinalComparator<SiteMap>());
        
        if ( maps.size() > 0)
        {
            SiteMap map = maps.get(0);
            
            // A null localized title is replaced by an empty string because Guava's ImmutableMap
            // rejects null values.
            ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME, 
                            Util.byLanguage(map.title) == null ? "" : Util.byLanguage(map.title) )
                            .build();
           FlurryAgent.logEvent(Flurry.FLURRY_EVENT_MAP_VIEWED, params, true);
        }
        else 
        {
            // With no maps, the event is still logged and timed, but without a name parameter, so
            // onStop can always end it.
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_MAP_VIEWED, true);
        }
    }
    
    @Override
    protected void onStop() 
    {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_MAP_VIEWED);
        super.onStop();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The map view is resumed after the base class and paused before it, in onPause.
        navMapView.onResume(true);
    }

    @Override
    protected void onPause()
    {
        navMapView.onPause(true);
        super.onPause();
    }

    public void onClose(View v)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Determines whether the activity can be backgrounded while playing a stop.
     * 
     * @return whether the user is navigating back
     */
    @Override
    protected boolean shouldContinuePlayingOnStop() {

        return goingBack;
    }
}
