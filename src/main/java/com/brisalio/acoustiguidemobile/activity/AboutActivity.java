/*
 * About screen: sets the title, shows or hides the links section according to the active device,
 * and fills up to four icon buttons from the featured application list, loading each icon image
 * through the shared file cache. Tapping an icon opens that entry's URL in whatever app handles
 * it. A timed analytics event spans each resume to pause.
 */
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

import java.io.File;
import java.util.List;

public class AboutActivity extends AutourActivityBase
{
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
        // With no active device the links section keeps the visibility set in the layout.
        if (Datastore.get_active_device() != null)
	        findViewById(R.id.links).setVisibility(Datastore.get_active_device().enabled_links() ? View.VISIBLE : View.GONE);
	    
	    FileCache fileCache = Autour.getFileCache();
		
		// Entries past the fourth are not shown; icons past the list's end are hidden.
		featuredApplicationList = DynamicAppUpdate.getFeaturedApplicationList();
		int[] icons = {R.id.app1_icon, R.id.app2_icon, R.id.app3_icon, R.id.app4_icon};
		
		// One pass per icon slot; e.g. with two entries, slots 3 and 4 are hidden and slots 1 and
		// 2 load images, while an entry with no icon URL keeps the layout's image.
		for (int i = 0; i < icons.length; i++) {
			final ImageButton icon = (ImageButton)findViewById(icons[i]);
			if (i >= featuredApplicationList.size()) {
				icon.setVisibility(View.GONE);
			} else if (featuredApplicationList.get(i).icon != null) {
				// The cache hands the icon file over on the UI thread once it has it, so the screen
				// does not wait for a download. A file it cannot get (null) leaves the layout's icon.
				fileCache.retrieveFile(URLUtils.create(featuredApplicationList.get(i).icon), new FileCache.FileHandler() {
					@Override
					public void onFileRetrieved(File file) {
						if (file != null) {
							// decodeFile reads the whole file into a bitmap in this callback;
							// FIT_CENTER scales it to fit the button while keeping its
							// proportions.
							icon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
							icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}
				});
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// true makes this a timed event; onPause ends it, so each logged duration covers one
		// visible stretch.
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
		// The tag is a 1-based slot number as a string; e.g. tag "2" gives index 1, the second
		// list entry's URL. A non-numeric tag makes parseInt throw.
		String featurednumber = (String)v.getTag();
		String fetchedurl = null;
	
		// With no list, or no entry for this icon, the URL stays null and loadURL does nothing.
		int index = Integer.parseInt(featurednumber) - 1;
		if (featuredApplicationList != null && index < featuredApplicationList.size())
			fetchedurl = featuredApplicationList.get(index).url;
	         		
		loadURL(fetchedurl);
	} 
	 
	public void tappedMoreButton(View v)
	{ 
		// Opens a fixed page that does not depend on the featured list.
		loadURL("http://www.studio.example/projects/"); 
	}
	 
	private void loadURL(String url)
	{
		// A null URL does nothing; otherwise an ACTION_VIEW intent lets the system pick the app
		// that opens it.
		if (url!=null){
			Uri uriUrl = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl); 
			startActivity(launchBrowser);
		}
	}
}
