/*
 * Lazily loaded grid tile for one stop: it inflates its layout on the first onUpdateUI, loads the
 * stop's image asynchronously when none is shown, and drops the image file in onUnloadUI. A tap
 * opens StopActivity for the stop's uid. A delete listener may be set before or after inflation;
 * loadUI applies one that was set earlier.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.LazyLoadView;

import java.io.File;

public class StopGridView extends LazyLoadView implements View.OnClickListener {

    private final Stop stop;
    private FileImageView image;
    private ImageView deleteButton;
    /**
     * Kept so a listener set before inflation can be applied in loadUI.
     */
    private OnClickListener deleteListener;

    public StopGridView(Context context, Stop stop) {
        super(context);
        this.stop = stop;
    }
    
    /**
     * Called only from onUpdateUI while image is null, so it inflates at most once.
     */
    private void loadUI() {
        inflate(getContext(), R.layout.grid_item_view, this);
        
        // Set the padding.
        int pad = (int)getContext().getResources().getDimension(R.dimen.tour_salon_half_padding);
        setPadding(pad, pad, pad, pad);
        
        setOnClickListener(this);
        image = (FileImageView)findViewById(R.id.image);
        deleteButton = (ImageView)findViewById(R.id.delete_button);
        deleteButton.setVisibility(GONE);
        
        TextView title = (TextView)findViewById(R.id.title);
        
        Stop.StopByLanguage sbl = Util.byLanguage(stop.i18n);
        // The title is null when the stop has no entry for the current language.
        title.setText(sbl != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(sbl.title).toString()) : null);
        setUnloadWhenInvisible(true);
        
        // Applies a listener that arrived before the delete button existed.
        if(deleteListener != null) {
            setDeleteListener(deleteListener);
        }
    }
    
    public void setDeleteListener(OnClickListener listener) {
    	deleteListener = listener;
        View button = findViewById(R.id.delete_button);
        if (button != null) {
            button.setVisibility(listener == null ? GONE : VISIBLE);
            button.setOnClickListener(listener);
            // While a delete listener is set, the tile itself is not clickable.
            setClickable(listener == null ? true : false);
        }
    }

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), StopActivity.class);
		intent.putExtra(StopActivity.EXTRA_STOPID, stop.uid);
		getContext().startActivity(intent);
	}
	

    /**
     * Starts from stop.stopUid and searches sections only when that value is 0. Within each image
     * it prefers image_id over thumbnail_id. If stopUid is 0 and the images are {0,0} then {0,42},
     * the result is 42. The method returns 0 if nothing is found and -1 for a null stop.
     */
    public static long getFirstAvilableImageIdForStop(Stop stop){
        if(stop == null){
            return -1;
        }
        long firstImageId = stop.stopUid;
        Stop.StopByLanguage sbl = Util.byLanguage(stop.i18n);
        if(sbl != null){
            for(int i = 0; i < sbl.sections.size() && firstImageId == 0; i++){
            	Stop.StopSectionByLanguage ssbl = sbl.sections.get(i);
                for(int j = 0; j < ssbl.images.size() && firstImageId == 0; j++){
                    if(ssbl.images.get(j).image_id != 0 ){
                        firstImageId = ssbl.images.get(j).image_id;
                    }
                    else{
                        firstImageId = ssbl.images.get(j).thumbnail_id;
                    }
                }
            }

        }
        return firstImageId;
    }
	

	@Override
	protected void onUpdateUI() {
		
        // The first update inflates the layout before image is used.
        if(image == null){
            loadUI();
        }
        // Loads an image only when none is shown, for example after onUnloadUI cleared it.
        if (image.getDrawable() == null) {
            image.setFileAsynchronously(new Supplier<File>() {
                public File get() {
                    return Datastore.getFile(getFirstAvilableImageIdForStop(stop));
                }
            });
        }
	}
	
	@Override
	protected void onUnloadUI() {
		// Release the image file so its drawable can be freed.
		if(image != null) {
			image.setFile(null);
		}
	}
	
	@Override
	public boolean isSkipLoadAnimation() {
	    return true;
	}
}
