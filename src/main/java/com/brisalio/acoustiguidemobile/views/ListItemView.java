/*
 * Shows one stop as a list row and builds its content lazily. The first onLoad posts loadUI, which
 * inflates the layout, keeps only the description block for the list type, and fills it through
 * configureUI. Later loads only refill it. setStop looks the stop up from its details, and it
 * refreshes the row at once only when the layout exists, which it detects by the image view being
 * present. stopID records which stop's image was last requested, so refills skip that reload, and
 * onUnloadUI clears both.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.common.base.Supplier;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.LazyLoadView;
import com.brisalio.widget.TristanTextView;

import java.io.File;

public class ListItemView extends LazyLoadView {

	public enum ListType {
		SEARCH, TOUR, GPS_OR_BEACON_TOUR;
	}
	
	Stop stop;
	ListType type;
	/**
	 * Long.MIN_VALUE serves here as the marker for no image requested yet. It makes the first
	 * configureUI of a stop request its image.
	 */
	private long stopID = Long.MIN_VALUE;
	
	public ListItemView(Context context, ListType type) {
		super(context);
		this.type = type;
	}

	private void loadUI() {
		inflate(this.getContext(), R.layout.list_item_view, this);
		
		// TOUR and GPS_OR_BEACON_TOUR map to the same block. For either of them the tour
		// description is visible and the search description is gone.
		for (ListType t : ListType.values())
			findViewById(descriptionIdForType(t)).setVisibility(descriptionIdForType(type) == descriptionIdForType(t) ? VISIBLE : GONE);
		
		configureUI();
	}
	
	public void setListType(ListType type) {
		this.type = type;
	}
	
	private void configureStop() {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stop the lookup did not find has nothing to open.
				if (stop == null)
					return;
				Intent i = new Intent(v.getContext(), StopActivity.class);
				i.putExtra(StopActivity.EXTRA_STOPID, stop.uid);
				v.getContext().startActivity(i);
			}
		});
		
		if (findViewById(R.id.image) != null)
			configureUI();
	}
	
	public void updateUI() {
		if (findViewById(R.id.image) != null)
			configureUI();
	}
	
	private void configureUI() {
		if (stop != null) {
			Stop.StopByLanguage l10tstop = Util.byLanguage(stop.i18n);
			
			((TristanTextView)findViewById(descriptionIdForType(type)).findViewById(R.id.title)).setText(l10tstop != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(l10tstop.title).toString()) : null);
			((TristanTextView)findViewById(descriptionIdForType(type)).findViewById(R.id.item_id)).setText(subtitleFromStop(stopDetails));
		
			// Only a change of stop reloads the image. Title and subtitle are rewritten on every
			// call.
			if (stopID != stop.uid) {
				FileImageView imageView = (FileImageView) findViewById(R.id.image);
				final File imageFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
				imageView.setVisibility(imageFile == null ? GONE : VISIBLE);
				imageView.setFileAsynchronously(new Supplier<File>() {
					@Override
					public File get() {
						return imageFile;
					}});
			}
			
			stopID = stop.uid;
		}
	}
	
	TourActivity.StopDetails stopDetails;
	public void setStop(TourActivity.StopDetails stopDetails) {
		this.stopDetails = stopDetails;
		// If the lookup returns null, configureUI leaves the row unfilled and the click listener
		// does nothing.
		this.stop = Datastore.getStopById(this.stopDetails.stopId);
		configureStop();
	}
	
	protected int descriptionIdForType(ListType type) {
		switch (type) {
		case SEARCH:
			return R.id.description_search;
		case TOUR:
			return R.id.description_tour;
		case GPS_OR_BEACON_TOUR:
			return R.id.description_tour;
		default:
			return R.id.description_search;
		}
	}
	
	protected CharSequence subtitleFromStop(TourActivity.StopDetails proxy) {
		// Distance is shown only for GPS tours in the GPS/beacon list. Everything else shows the
		// stop code. INVALID_DISTANCE marks an unknown distance.
		if (type == ListType.GPS_OR_BEACON_TOUR && proxy.isGPSTour) {
			// For a GPS tour with an unknown distance, the not-applicable label is shown instead
			// of a number.
			if (proxy.distance == TourActivity.INVALID_DISTANCE)
				return S.LABEL_NOT_APPLICABLE();
			else {
				// For example, a distance of 1.234 gives "1.23", then a space, then the kilometre
				// label, using the decimal mark of the display locale.
				return String.format(StringUtils.getNumberDisplayLocale(), "%.2f", proxy.distance) + " " + S.KILOMETER();
			}
		}
		return proxy.code;
	}
	
	@Override
	protected boolean onLoad() {
		
		// The image view exists only after loadUI has inflated the layout. Before that, inflation
		// is posted to the view's handler instead of being done inside onLoad.
		if (findViewById(R.id.image) != null) {
			configureUI();
		} else {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					loadUI();
				}});
		}
		
		return true;
	}

	@Override
	protected void onUnloadUI() {
		FileImageView imageView = (FileImageView) findViewById(R.id.image);
		if (imageView != null) {
			imageView.setFile(null);
			// The next load loads the image again.
			stopID = Long.MIN_VALUE;
		}
	}

	@Override
	protected void onUpdateUI() {
	}

	@Override
	public boolean isSkipLoadAnimation() {
		return true;
	}

}
