/*
 * Shows one tour's title, image, description and a download button, and returns a result to the
 * screen that started it. The tour comes from a tour id extra or, without one, from the stop id.
 * While alive it listens to the app's tour downloader. Once the download set for this tour in the
 * current language is complete, it sends DOWNLOAD_RESULT 1 with the tour and stop ids and closes,
 * while onBack sends 0.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.views.TourDownloadButton;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

public class DownloadActivity extends AutourActivityBase implements TourDownloader.Listener
{
	/**
	 * Read as a string on input and written as a string in the result.
	 */
	public static final String EXTRA_TOURID = "tourid";
	public static final String EXTRA_STOPID = "stopid";
	public static final String DOWNLOAD_RESULT = "DOWNLOAD_RESULT";
	
	/**
	 * Request code that callers pass to startActivityForResult and check in onActivityResult.
	 */
	public static final int GET_DOWNLOAD_REQUEST_CODE = 1;
	
	private Tour tour;
	private long stopId;

	/**************************************************************
	 * onCreate
	 *************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download);

		String tourUid = getIntent().getStringExtra( EXTRA_TOURID );	
		// 0 when the extra is missing; it is handed back unchanged in the result.
		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
		
		// A tour id extra takes precedence over the stop id; it must be a decimal number or
		// Long.valueOf throws.
		if (tourUid == null)
			tour =  Datastore.tourFromStopId(stopId);
		else		
			tour = Datastore.getTour( Long.valueOf( tourUid ) );
		
		int color = TourData.tourColorByTour(tour);

		TristanTextView tourTitle = (TristanTextView)findViewById( R.id.tour_title );
		tourTitle.setBackgroundColor(color);
		
		Tour.TourByLanguage locale = Util.byLanguage(tour.i18n);
		// A null title shows as empty text.
		tourTitle.setText( locale.title != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(locale.title).toString()) : "" );

		FileImageView tourImage = (FileImageView)findViewById( R.id.tour_image );
		tourImage.setFile( Datastore.getFileSupplier( tour.imageId ) );

		// A null or empty description hides its whole container.
		if (locale.description == null || locale.description.length() == 0)
        	findViewById(R.id.descriptionContainer).setVisibility(View.GONE);
		else	
		{
			String description = StringUtils.stringWithParagraphDirectionalMarks( locale.description ).toString().trim();
		    ( (TristanTextView)findViewById( R.id.description ) ).setText( AMConfig.htmlLight(description) );
		}
		
		ViewGroup downloadContainer = (ViewGroup)findViewById( R.id.download_container );
		// Cleared first so the container holds exactly one download button.
		downloadContainer.removeAllViews();
		downloadContainer.addView( new TourDownloadButton( this, tour, Datastore.get_language() ) );
		AutourApp.getTourDownloader().addListener( this );
	
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with addListener in onCreate.
		AutourApp.getTourDownloader().removeListener( this );
		super.onDestroy();
	}

	public void onBack(View v)
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra(DOWNLOAD_RESULT,0);
		setResult(RESULT_OK,returnIntent);		
   		finish();
	}
	
	/**************************************************************
	 * onTourDownloadStateUpdated
	 *************************************************************/
	@Override
	public void onTourDownloadStateUpdated( TourDownloader tourDownloader )
	{
		// Called for any downloader change, so each call re-checks this tour. Null means no
		// download exists yet for this tour and language, and nothing happens until the set is
		// complete.
		DownloadSet downloadSet = tourDownloader.getDownloadSet( tour.uid, Datastore.get_language() );
		if( downloadSet != null && downloadSet.isDownloadComplete() ) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(DOWNLOAD_RESULT,1);
			// The uid is sent as a string because readers use getStringExtra for this key.
			returnIntent.putExtra(EXTRA_TOURID,String.valueOf(tour.uid));
			returnIntent.putExtra(EXTRA_STOPID, stopId);
			setResult(RESULT_OK,returnIntent);	
			finish();
		}
	}

}
