/*
 * Shows the visitor's favourite stops on one screen. onCreate lays out the screen, puts the title
 * in the nav bar in upper case and adds a FavoritesSubView. onResume starts a timed analytics
 * event and onPause ends it, so each visit is timed from resume to pause.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.FavoritesSubView;
import com.brisalio.autour.AutourActivityBase;

/**
 * The favourite stops, opened from the home menu.
 */
public class FavouritesActivity extends AutourActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_favourites);
        ((TextView) findViewById(R.id.navbar_text)).setText(S.FAVOURITES_TITLE().toUpperCase());
        // FavoritesSubView has only a Context constructor, so it is added here rather than inflated.
        ((ViewGroup) findViewById(R.id.favourites_view)).addView(new FavoritesSubView(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED, true);
    }

    @Override
    protected void onPause()
    {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_FAVOURITES_VIEWED);
        super.onPause();
    }

    /**
     * Takes a View so a layout click handler can call it; finishing returns to whatever screen
     * opened this one.
     */
    public void onBack(View v)
    {
        finish();
    }
}
