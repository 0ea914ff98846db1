package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanScrollView;

import java.util.Iterator;
import java.util.List;

public abstract class StopBaseView extends TristanScrollView implements TourActivity.SortListener {
    
    /**
     * Key under which each grid view stores its stop id, so populateGrid can tell which existing
     * views still match the list.
     */
    private static int TAG_KEY = R.id.item_id;
    
    /**
     * Vertical holder for the search bar and grid. It exposes setMeasuredDimension so onLayout can
     * stretch its height after measuring.
     */
    private class ScrollContents extends LinearLayout {

        public ScrollContents(Context context) {
            super(context);
        }
        
        public void overrideMeasuredHeight(int measuredHeight) {
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
    
    private final Context context;
    protected final IrregularGridView grid;
    private final ScrollContents scrollContents;
    private final SearchBar searchBar;
    
    public StopBaseView(Context context, List<TourActivity.StopDetails> stops) {
        super(context);
        this.context = context;
        
        // Lets scrolled content draw into the padding instead of being cut off at the padding
        // edge.
        setClipToPadding(false);
        setFadingEdgeLength(0);
        // Together with onRequestFocusInDescendants, this keeps focus on the scroll view rather
        // than on the search bar's input.
        setFocusableInTouchMode(true);
        
        scrollContents = new ScrollContents(context);
        scrollContents.setOrientation(LinearLayout.VERTICAL);
        addView(scrollContents);
        
        if(AMConfig.isSearchEnabled()) {
            searchBar = new SearchBar(context);
            searchBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollContents.addView(searchBar);
        } else {
            searchBar = null;
        }
        
        grid = new IrregularGridView(context);
        int pad = (int)context.getResources().getDimension(R.dimen.tour_salon_half_padding);
        grid.setPadding(pad, pad, pad, pad);
        // getGridCount runs during this constructor, before subclass fields are initialised, so
        // implementations must not depend on them.
        grid.setGridCount(getGridCount());
        scrollContents.addView(grid);
        grid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addOnScrollListener(grid);
        grid.removeAllGridViews();

        if(stops != null) {
            populateGrid(stops);
        }
        
        if(searchBar != null) {
            // Two zero specs are UNSPECIFIED, which gives the bar's natural height before any
            // layout pass has run.
            searchBar.measure( 0, 0 );
            final int searchBarHeight = searchBar.getMeasuredHeight();
            // Posted so the scroll happens after the first layout, when the contents are tall
            // enough to scroll by that amount.
            post(new Runnable() {
                @Override
                public void run() {
                    // Start the scroll view with the search bar scrolled out of view.
                    scrollTo(0, searchBarHeight);
                }
            });
        }
    }
    
    /**
     * Called for a reused grid view whose stop still matches. Empty by default; subclasses
     * override it to refresh the view.
     */
    public void updateGridView(View view) {
        
    }
    
    public SearchBar getSearchBar() {
        return searchBar;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // If the search bar doesn't contain text, make the contents tall enough
        // that the search bar can be scrolled out of view.
        if(searchBar != null && searchBar.getText().length() == 0) {
            // Account for the search bar only when it isn't GONE.
            int searchBarHeight = 0;
            if(searchBar.getVisibility() != GONE) {
                searchBarHeight = searchBar.getMeasuredHeight();
            }
            // Expand the scroll contents to fill the visible area (minus padding)
            // plus the height of the search bar.
            int minHeight = (b - t - getPaddingTop() - getPaddingBottom()) + searchBarHeight;
            if(scrollContents.getMeasuredHeight() < minHeight) {
                // Forcibly set the minimum height of the scroll contents.
                scrollContents.overrideMeasuredHeight(minHeight);
            }
        }
        // Must run after the override so children are laid out with the enlarged height.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void sortList(List<TourActivity.StopDetails> list, TourActivity.Order orderType) {
        populateGrid(list);
    }
    
    /**
     * Keeps the longest leading run of views that still match and rebuilds everything after the
     * first mismatch in list order. Stops missing from the datastore, or with no data for the
     * current language, get no view.
     */
    private void populateGrid(List<TourActivity.StopDetails> list) {
        
        /*
         * Update, add, and delete grid views in order to bring them inline with
         * the given list, reusing the leading views that already match.
         */
        
        Iterator<TourActivity.StopDetails> listIterator = list.iterator();
        Iterator<View> gridViewIterator = grid.getGridViews().iterator();
        
        /*
         * Update existing views while they match the list. At the first mismatch, remove
         * that view and all following ones, and add a new view for the current stop.
         */
        while(listIterator.hasNext()) {
            TourActivity.StopDetails stopDetails = listIterator.next();
            Long stopId = stopDetails.stopId;
            Stop stop = Datastore.getStopById(stopId);
            // A skipped stop does not advance the view iterator, so the next stop is compared
            // against the same view.
            if(stop != null && Util.byLanguage(stop.i18n) != null) {
                View gridView = gridViewIterator.hasNext() ? gridViewIterator.next() : null;
                if(gridView != null && stopId.equals(gridView.getTag(TAG_KEY))) {
                    updateGridView(gridView);
                } else {
                    do {
                        grid.removeGridView(gridView);
                        gridView = gridViewIterator.hasNext() ? gridViewIterator.next() : null;
                    } while(gridView != null);
                    gridView = getGridView(stopDetails);
                    gridView.setTag(TAG_KEY, stopId);
                    grid.addGridView(gridView);
                    // The rest of the list is handled by the append loop below.
                    break;
                }
            }
        }
        
        /*
         * Remove all remaining views from the grid.
         */
        View gridView = null;
        while(gridViewIterator.hasNext()) {
            gridView = gridViewIterator.next();
            grid.removeGridView(gridView);
        }
        
        /*
         * Append views for the remaining stops in the list.
         */
        while(listIterator.hasNext()) {
            TourActivity.StopDetails stopDetails = listIterator.next();
            Long stopId = stopDetails.stopId;
            Stop stop = Datastore.getStopById(stopId);
            if(stop != null && Util.byLanguage(stop.i18n) != null) {
                gridView = getGridView(stopDetails);
                gridView.setTag(TAG_KEY, stopId);
                grid.addGridView(gridView);
            }
        }
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(int direction,
            Rect previouslyFocusedRect) {
        /*
         * Keep descendants (such as the search input) from taking focus.
         */
        return true;
    }
    
    public abstract View getGridView(TourActivity.StopDetails stopDetails);
    public abstract int getGridCount();
}
