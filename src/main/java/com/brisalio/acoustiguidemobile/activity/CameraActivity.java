/*
 * Modal QR camera screen: builds a CameraView in code beneath the other children of the header
 * layout, passes resume and pause through to it, and times a camera analytics event from start to
 * stop. Closing it by back or the close button goes through finish, which lets audio keep playing.
 * A completed download reported by DownloadActivity opens the downloaded tour.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.CameraView;
import com.brisalio.util.Accessibility;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

public class CameraActivity extends AudioActivityBase
{
	private CameraView cameraView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_modal);
		cameraView = new CameraView(this);
		 
		TranslucentHeaderLayout content = (TranslucentHeaderLayout)findViewById(R.id.header_layout);	
		// Index 0 puts the camera view first among the children, so it is drawn behind the header
		// and footer already in the layout.
		content.addView(cameraView, 0);
		content.requestLayout();
		
		TristanTextView titleView = (TristanTextView)findViewById(R.id.navbar_text);
		titleView.setText(R.string.CAMERA_TITLE);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED, true);
	}
	
	@Override
	protected void onStop()
	{
		FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED);
		super.onStop();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		cameraView.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		View bottomTextView = findViewById(R.id.camera_footer_view_text);
		
		// The footer text goes to Accessibility.deferAnnouncement only when focus is gained, so it
		// happens each time the window comes forward.
		if (hasFocus) Accessibility.deferAnnouncement(bottomTextView, getResources().getString(R.string.CAMERA_QR_TEXT));
	}

	@Override
	protected void onPause() 
	{
		cameraView.onPause();
		super.onPause();
	}
	
	public void onClose(View view)
	{
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	@Override
	protected boolean shouldContinuePlayingOnStop() 
	{
		// goingBack is true only after finish, so leaving by back keeps audio playing, while being
		// covered by another screen pauses it through the base onStop.
		return goingBack;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // DownloadActivity always sets a result intent with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == DownloadActivity.GET_DOWNLOAD_REQUEST_CODE)
        {
        	// 1 is the value DownloadActivity sends on completion; 0, or a missing extra, means
        	// the user backed out. The tour id arrives as a string.
        	if (data.getIntExtra(DownloadActivity.DOWNLOAD_RESULT, 0) == 1)
        	{
	       		Intent tourIntent = new Intent( this, TourActivity.class );
	       		tourIntent.putExtra( TourActivity.EXTRA_TOURID, data.getStringExtra(DownloadActivity.EXTRA_TOURID) );
	       		startActivity(tourIntent);	
        	}
        }
    }
}
