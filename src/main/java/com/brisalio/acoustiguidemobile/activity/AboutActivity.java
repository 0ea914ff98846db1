package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.data.FeaturedApplication;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.FileCache;
import com.brisalio.util.URLUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AboutActivity extends AutourActivityBase
{
	/**
	 * Entries 0 to 3 map to icons app1 to app4.
	 */
	private List<FeaturedApplication> featuredApplicationList = null;
	
	@Override
	public void onBackPressed() {
        finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.layout_about_app);
        TextView navLabel = (TextView) findViewById(R.id.navbar_text);
        
        navLabel.setText(S.ABOUT_TITLE().toUpperCase());
        // Links show only if the active device enables them; with no device the layout's
        // visibility stays.
        if (Datastore.get_active_device() != null)
	        findViewById(R.id.links).setVisibility(Datastore.get_active_device().enabled_links() ? View.VISIBLE : View.GONE);
	    
	    FileCache fileCache = Autour.getFileCache();
		
		// The list must hold at least four entries, since get(0) to get(3) are called without
		// checks.
		featuredApplicationList = DynamicAppUpdate.getFeaturedApplicationList();
		
		try {
			// get() waits on the UI thread until the cache delivers the icon file.
			if(featuredApplicationList.get(0).icon!=null){
				((ImageButton)findViewById(R.id.app1_icon)).setImageBitmap(BitmapFactory.decodeFile(fileCache.retrieveFile(URLUtils.create(featuredApplicationList.get(0).icon)).get().getAbsolutePath()));
				((ImageButton)findViewById(R.id.app1_icon)).setScaleType(ImageView.ScaleType.FIT_CENTER);				
			}
			
			if(featuredApplicationList.get(1).icon!=null){
				((ImageButton)findViewById(R.id.app2_icon)).setImageBitmap(BitmapFactory.decodeFile(fileCache.retrieveFile(URLUtils.create(featuredApplicationList.get(1).icon)).get().getAbsolutePath()));
				((ImageButton)findViewById(R.id.app2_icon)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			if(featuredApplicationList.get(2).icon!=null){
				((ImageButton)findViewById(R.id.app3_icon)).setImageBitmap(BitmapFactory.decodeFile(fileCache.retrieveFile(URLUtils.create(featuredApplicationList.get(2).icon)).get().getAbsolutePath()));
				((ImageButton)findViewById(R.id.app3_icon)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			if(featuredApplicationList.get(3).icon!=null){
				((ImageButton)findViewById(R.id.app4_icon)).setImageBitmap(BitmapFactory.decodeFile(fileCache.retrieveFile(URLUtils.create(featuredApplicationList.get(3).icon)).get().getAbsolutePath()));
				((ImageButton)findViewById(R.id.app4_icon)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
				
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Timed event, ended in onPause, so each visible stretch is timed once.
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED, true);
	}
	
	@Override
	protected void onPause() 
	{
		FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_ABOUT_VIEWED);
		super.onPause();
	}
	
	public void onBack(View v)
	{
		finish();
	}

	public void onIconSelected(View v)
	{	
		// The tag is a 1-based string: "2" selects entry 1.
		String featurednumber = (String)v.getTag();
		String fetchedurl = null;
	
		// With no list the URL stays null and loadURL does nothing.
		if (featuredApplicationList != null)
			fetchedurl = featuredApplicationList.get(Integer.parseInt(featurednumber)-1).url;
	         		
		loadURL(fetchedurl);
	} 
	 
	public void tappedMoreButton(View v)
	{ 
		loadURL("http://www.studio.example/projects/"); 
	}
	 
	private void loadURL(String url)
	{
		if (url!=null){
			Uri uriUrl = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl); 
			startActivity(launchBrowser);
		}
	}
}
