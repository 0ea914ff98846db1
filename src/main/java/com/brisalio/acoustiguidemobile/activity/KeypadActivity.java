/*
 * Shows a keypad for entering a stop number in a modal layout. A tapped result opens StopActivity
 * for the Stop stored in that view's tag. After a successful download returns, it opens the
 * downloaded stop as well. A timed analytics event spans onStart to onStop. Closing or pressing
 * back always finishes the activity.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.KeypadView;
import com.brisalio.autour.db.Stop;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

public class KeypadActivity extends AudioActivityBase implements View.OnClickListener {
    private KeypadView keypadView;
    private boolean downloadModeEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_modal);

        keypadView = new KeypadView(this);

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)this.findViewById(R.id.header_layout);
        // Index 0 inserts the keypad as the first child of the header layout.
        headerLayout.addView(keypadView, 0);
        headerLayout.requestLayout();

        TristanTextView title = (TristanTextView)this.findViewById(R.id.navbar_text);
        title.setText(R.string.KEYPAD_TITLE);
    }



    public void tappedKeypadNumber(View v)
    {
        keypadView.tappedKeypadNumber((TextView)v);
    }

    public void tappedKeypadResult(View v)
    {
        // The result view's tag holds either a Stop or null. A null tag makes the tap do nothing.
        Stop stop = (Stop)v.getTag();
        
        if (stop != null)
        {
            Intent intent = new Intent(this, StopActivity.class);
            intent.putExtra(StopActivity.EXTRA_STOPID, stop.uid);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();

        // Timed event, ended in onStop before super.onStop.
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED, true);
    }
    
    @Override
    protected void onStop() 
    {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED);
        super.onStop();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only GET_DOWNLOAD_REQUEST_CODE with DOWNLOAD_RESULT equal to 1 counts as a finished
        // download. Any other result is ignored.
        if (resultCode == RESULT_OK && requestCode == DownloadActivity.GET_DOWNLOAD_REQUEST_CODE &&
            data.getIntExtra(DownloadActivity.DOWNLOAD_RESULT, 0) == 1)
        {
            // Routes later clicks on the result button through onClick to tappedKeypadResult,
            // which reads that button's Stop tag.
            keypadView.findViewById(R.id.result_button).setOnClickListener(this);
            
            // Navigate to the stop that was downloaded
            Intent intent = new Intent(this, StopActivity.class);
            // Falls back to stop id 0 if the download result carries no stop id.
            intent.putExtra(StopActivity.EXTRA_STOPID, data.getLongExtra(DownloadActivity.EXTRA_STOPID, 0));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        tappedKeypadResult(v);
    }
}
