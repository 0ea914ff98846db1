package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A staggered grid: gridCount columns of equal width, each child, in order, going to the foot of
 * the shortest column (with one column it is a list). Inside a scroll view it loads its
 * LazyLoadView children as they come within preloadPages screens of the visible part, and unloads
 * those that leave it.
 */
public class IrregularGridView extends ViewGroup implements TristanScrollView.OnScrollListener {
    private int gridCount = 1;
    private float preloadPages = 1;
    private boolean skipLoadAnimation;
    private int columnWidth;
    /** Each child's column and top, from the last measure. */
    private int[] columns = new int[0];
    private int[] tops = new int[0];
    /** The part of this view, in its own coordinates, near enough to the visible part to load. */
    private int bandTop, bandBottom;
    private int measuredBandTop, measuredBandBottom;
    /** Set when a measure loaded a child that has no height yet, so it loaded no further ones. */
    private boolean loadingStopped;
    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public IrregularGridView(Context context) {
        this(context, null);
    }

    public IrregularGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IrregularGridView);
        skipLoadAnimation = a.getBoolean(R.styleable.IrregularGridView_skipLoadAnimation, false);
        setGridCount(a.getInt(R.styleable.IrregularGridView_gridCount, gridCount));
        preloadPages = a.getFloat(R.styleable.IrregularGridView_preloadPages, preloadPages);
        a.recycle();
    }

    public void setGridCount(int gridCount) {
        this.gridCount = Math.max(1, gridCount);
        requestLayout();
    }

    public void addGridView(View view) {
        addView(view);
    }

    /** Removes the view; null is ignored. */
    public void removeGridView(View view) {
        if (view != null) {
            removeView(view);
        }
    }

    public void removeAllGridViews() {
        removeAllViews();
    }

    public int getGridViewCount() {
        return getChildCount();
    }

    /** A copy of the grid's views in order, so callers may remove views while going through it. */
    public List<View> getGridViews() {
        List<View> views = new ArrayList<View>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    @Override
    public void onScrollChanged(TristanScrollView scrollView, int l, int t, int oldl, int oldt) {
        updateLoaded(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        columnWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / gridCount);
        int count = getChildCount();
        if (columns.length < count) {
            columns = new int[count];
            tops = new int[count];
        }
        int[] bottoms = new int[gridCount];
        updateBand();
        measuredBandTop = bandTop;
        measuredBandBottom = bandBottom;
        loadingStopped = false;
        boolean canLoad = getWindowToken() != null;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int column = 0;
            for (int c = 1; c < gridCount; c++) {
                if (bottoms[c] < bottoms[column]) {
                    column = c;
                }
            }
            int top = getPaddingTop() + bottoms[column];
            measureGridChild(child);
            // Loading here, in order, places each later child below the loaded content.
            if (canLoad && !loadingStopped && child instanceof LazyLoadView && !((LazyLoadView) child).isLoaded()
                    && inBand(top, child.getMeasuredHeight())) {
                LazyLoadView lazyView = (LazyLoadView) child;
                lazyView.load(!skipLoadAnimation);
                if (lazyView.isLoaded()) {
                    measureGridChild(child);
                    // Content that arrives later (e.g. posted) gives no height yet: the children
                    // after it wait for the next pass, when their place is known.
                    loadingStopped = child.getMeasuredHeight() == 0;
                }
            }
            columns[i] = column;
            tops[i] = top;
            bottoms[column] += child.getMeasuredHeight();
        }
        int height = 0;
        for (int bottom : bottoms) {
            height = Math.max(height, bottom);
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private void measureGridChild(View child) {
        int childHeight = child.getLayoutParams() != null ? child.getLayoutParams().height : LayoutParams.WRAP_CONTENT;
        child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < tops.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int left = getPaddingLeft() + columns[i] * columnWidth;
                child.layout(left, tops[i], left + child.getMeasuredWidth(), tops[i] + child.getMeasuredHeight());
            }
        }
        updateLoaded(true);
    }

    /**
     * Unloads the lazy children that are far from view. When some near ones are not loaded, asks
     * for a new measure, which loads them in order; after a layout only if that measure could load
     * more than the last one did.
     */
    private void updateLoaded(boolean afterLayout) {
        updateBand();
        boolean needLoad = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof LazyLoadView && child.getVisibility() != GONE) {
                LazyLoadView lazyView = (LazyLoadView) child;
                if (!inBand(child.getTop(), child.getHeight())) {
                    lazyView.unload();
                } else if (!lazyView.isLoaded()) {
                    needLoad = true;
                }
            }
        }
        if (needLoad && getWindowToken() != null) {
            if (!afterLayout) {
                requestLayout();
            } else if (loadingStopped || bandTop != measuredBandTop || bandBottom != measuredBandBottom) {
                // Layout is under way, so the request waits for it to end.
                post(relayout);
            }
        }
    }

    /** Sets the band from the enclosing scroll view; without one, the band is everything. */
    private void updateBand() {
        int offset = 0;
        View view = this;
        while (view.getParent() instanceof View && !(view.getParent() instanceof ScrollView)) {
            offset += view.getTop();
            view = (View) view.getParent();
        }
        if (!(view.getParent() instanceof ScrollView)) {
            bandTop = Integer.MIN_VALUE;
            bandBottom = Integer.MAX_VALUE;
            return;
        }
        offset += view.getTop();
        ScrollView scrollView = (ScrollView) view.getParent();
        // Before the scroll view's first layout, a screen's height stands in for its own.
        int page = scrollView.getHeight() > 0 ? scrollView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        int preload = (int) (preloadPages * page);
        bandTop = scrollView.getScrollY() - offset - preload;
        bandBottom = scrollView.getScrollY() - offset + page + preload;
    }

    private boolean inBand(int top, int height) {
        return top <= bandBottom && (long) top + height >= bandTop;
    }
}
