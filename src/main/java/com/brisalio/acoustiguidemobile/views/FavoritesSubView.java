/*
 * Shows the favorite stops as a grid of StopGridView tiles, with an edit mode for removing them.
 * initView rebuilds the grid and its model-to-tile map from Favorites, then reapplies the current
 * edit state so that new tiles get the right delete listener. The view listens to Favorites only
 * between attach and detach, and detaching also ends edit mode.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanButton;
import com.brisalio.widget.TristanScrollView;

import java.util.Map;

public class FavoritesSubView extends TristanScrollView implements Favorites.FavoritesListener {
	/**
	 * Maps each shown stop to its tile so setEditing can reach every tile. It is cleared and
	 * refilled together with the grid in initView, so it never holds tiles that are no longer in
	 * the grid.
	 */
	private final Map<VersionedModel, StopGridView> gridViews = Maps.newHashMap();

	private final IrregularGridView grid;

	private final TristanButton editButton;
	private final TristanButton clearButton;
	private final TristanButton doneButton;
	/**
	 * Kept across rebuilds: initView passes it back to setEditing, so tiles created during edit
	 * mode still get delete listeners.
	 */
	private boolean editing;

	
	public FavoritesSubView(Context context) {
		super(context);
		
		bringChildToFront(inflate(context, R.layout.favorites_view, this));
		
		editButton = (TristanButton)findViewById(R.id.edit_button);
		doneButton = (TristanButton)findViewById(R.id.done_button);
		clearButton = (TristanButton)findViewById(R.id.clear_button);
		
		final FavoritesSubView favoritesSubView = this;
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				favoritesSubView.setEditing(true);
			}
		});
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				favoritesSubView.setEditing(false);
			}
		});
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClear(v);
			}
		});

		grid = (IrregularGridView)findViewById(R.id.grid);
		// Tablets get three columns; on other devices the grid keeps its own default count.
		if(Platform.isTabletDevice(context)) {
			grid.setGridCount(3);
		}
		addOnScrollListener(grid);

		initView();
	}
	
	private void initView() {
		final Context context = getContext();

		grid.removeAllGridViews();
		gridViews.clear();
		// Stops with no entry for the current language (byLanguage returns null) are skipped, so
		// they are neither shown nor counted in the empty check below.
		for(Stop stop : Favorites.listFavorites(Stop.class))
			if(Util.byLanguage(stop.i18n)!=null) {
				final StopGridView gridView = new StopGridView(context,stop);
				gridViews.put(stop, gridView);
				grid.addGridView(gridView);
			}

		findViewById(R.id.empty).setVisibility(grid.getGridViewCount()==0?VISIBLE:GONE);
		findViewById(R.id.not_empty).setVisibility(grid.getGridViewCount()>0?VISIBLE:GONE);

		// Needed because freshly built tiles carry no delete listener yet.
		setEditing(editing);
	}
	
	private void setEditing(final boolean editing) {
		this.editing = editing;
		editButton.setVisibility(editing?View.GONE:View.VISIBLE);
		clearButton.setVisibility(editing?View.GONE:View.VISIBLE);
		doneButton.setVisibility(editing?View.VISIBLE:View.GONE);
		// In edit mode each tile's delete listener toggles the favorite state of that tile's stop.
		// Outside edit mode the listener is set to null.
		for(final VersionedModel model : gridViews.keySet())
			gridViews.get(model).setDeleteListener(editing?new OnClickListener() {
				@Override
				public void onClick(View v) {
					Favorites.toggleFavorite(model);
				}
			}:null);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Changes made while detached were not heard, so the grid is rebuilt.
		initView();
		Favorites.registerListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends edit mode so the view comes back in normal mode when it is attached again.
		setEditing(false);
		Favorites.unregisterListener(this);
	}

	/**
	 * Both arguments are ignored, and the whole grid is rebuilt.
	 */
	public void onFavoriteChanged(VersionedModel model,boolean nowFavorited) {
		initView();
	}


	/**
	 * Leaves the grid alone; the grid changes only when Favorites reports the change to the
	 * registered listener.
	 */
	public void onClear(View v) {
		Favorites.clearFavorites();
	}
}
