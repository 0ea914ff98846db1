/*
 * Shows the loading layout and puts the last of the configured splash image resources into its
 * splash view.
 */
package com.brisalio.autour;

import android.os.Bundle;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;

/**
 * Shows the splash image while the content loads.
 */
public class SplashActivity extends AutourActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        // Only the array's final entry is shown, whatever the array's length.
        int[] splashes = Autour.getConfig().getSplashResources();
        ((ImageView) findViewById(R.id.splash)).setImageResource(splashes[splashes.length - 1]);
    }
}
