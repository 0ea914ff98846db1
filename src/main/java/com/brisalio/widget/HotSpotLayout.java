/*
 * A FrameLayout that overlays marker views on its content at points supplied by a DataSource. Each
 * HotSpot lazily creates and caches an inactive view, an active view and a location.
 * updateHotSpots reconciles the children with the source's hot spots: it keeps one inactive view
 * per spot plus a single active view. activate and deactivate, called from listeners attached to
 * the inactive views, change the active spot and rerun that reconciliation. onLayout lays out
 * ordinary children with the hot-spot views hidden, then places each hot-spot view by scaling its
 * location from the source's bounds into a container view's size and aligning it by the spot's
 * anchor.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class HotSpotLayout extends FrameLayout {
    /**
     * Views and location are created on first request and kept until reset; createView may return
     * null, meaning the spot shows nothing in that state.
     */
    public static abstract class HotSpot {
        private View activeView, inactiveView;
        private Point location;

        public View getView(boolean active) {
            if (active) {
                if (this.activeView != null) {
                    return this.activeView;
                } else {
                    return this.activeView = createView(true);
                }
            } else {
                if (inactiveView != null) {
                    return inactiveView;
                } else {
                    return inactiveView = createView(false);
                }
            }
        }

        public Point getLocation() {
            if (location == null) {
                location = createLocation();
            }

            return location;
        }

        /**
         * xOff and yOff are the overflow past the right and bottom edges that layout passes back
         * in a second call; the default ignores them and always centers.
         */
        public Anchor getAnchor(View hotSpotView, boolean active, int xOff, int yOff) {
            return Anchor.CENTER;
        }

        /**
         * Only clears the caches; updateHotSpots must run before new views replace the old ones on
         * screen.
         */
        public void reset() {
            activeView = null;
            inactiveView = null;
            location = null;
        }

        protected abstract View createView(boolean active);
        protected abstract Point createLocation();
    }

    /**
     * The hot-spot collection is created on first request and then cached. getLocationBounds gives
     * the coordinate space of the locations; a component of 0 or less turns off scaling on that
     * axis.
     */
    public static abstract class DataSource {
        private Collection<? extends HotSpot> hotSpots;

        public Collection<? extends HotSpot> getHotSpots() {
            if (hotSpots == null) {
                hotSpots = createHotSpots();
            }
            return hotSpots;
        }

        protected abstract Collection<? extends HotSpot> createHotSpots();
        public abstract Point getLocationBounds();
    }

    private DataSource dataSource;
    /**
     * Keyed by HotSpot, so spots are matched across updates by equals and hashCode, as is the
     * collection's contains check.
     */
    private final Map<HotSpot, View> inactiveHotSpotViews = Maps.newHashMap();
    private HotSpot activeHotSpot;
    private View activeHotSpotView;
    private boolean activateOnTouch, activateOnClick;
    private int locationsInView;

    public HotSpotLayout(Context context) {
        this(context, null);
    }

    public HotSpotLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotSpotLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // An empty placeholder source keeps dataSource non-null, so updateHotSpots works before a
        // real source is set.
        setDataSource(new DataSource() {
            @Override protected Collection<? extends HotSpot> createHotSpots() {
                return ImmutableList.of();
            }

            @Override public Point getLocationBounds() {
                return new Point(0, 0);
            }
        });

        // Defaults: activate on touch, not on click; a container id of 0 means this layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HotSpotLayout);
        setActivateOnTouch(a.getBoolean(R.styleable.HotSpotLayout_activateOnTouch, true));
        setActivateOnClick(a.getBoolean(R.styleable.HotSpotLayout_activateOnClick, false));
        setLocationsInView(a.getResourceId(R.styleable.HotSpotLayout_locationsInView, 0));
        a.recycle();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        updateHotSpots();
    }

    public void setActivateOnTouch(boolean activateOnTouch) {
        this.activateOnTouch = activateOnTouch;
    }

    /**
     * When enabled, a click on the layout itself deactivates the current spot.
     */
    public void setActivateOnClick(boolean activateOnClick) {
        this.activateOnClick = activateOnClick;
        if (activateOnClick) {
            setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    deactivate();
                }
            });
        } else {
            setClickable(false);
        }
    }

    public void setLocationsInView(int locationsInView) {
        this.locationsInView = locationsInView;
    }

    public void deactivate() {
        activate(null);
    }

    /**
     * Null deactivates; the children are reconciled immediately.
     */
    public void activate(HotSpot hotSpot) {
        activeHotSpot = hotSpot;
        updateHotSpots();
    }

    /**
     * Runs in three passes: drop inactive views whose spot left the collection, then add, replace
     * or remove each spot's inactive view, then swap the active view. Cached views compare
     * identical, so an unchanged spot is skipped and keeps its listeners.
     */
    public void updateHotSpots() {
        Collection<? extends HotSpot> hotSpots = dataSource.getHotSpots();
        for (Iterator<Map.Entry<HotSpot, View>> it = inactiveHotSpotViews.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<HotSpot, View> entry = it.next();
            if (!hotSpots.contains(entry.getKey())) {
                removeView(entry.getValue());
                it.remove();
            }
        }

        for (final HotSpot hotSpot : hotSpots) {
            View newHotSpotView = hotSpot.getView(false), view;
            // A spot whose inactive view is now null also loses its map entry.
            if (newHotSpotView == null) {
                view = inactiveHotSpotViews.remove(hotSpot);
            } else {
                view = inactiveHotSpotViews.get(hotSpot);
            }

            if (view != newHotSpotView) {
                if (view != null) {
                    removeView(view);
                }

                if (newHotSpotView != null) {
                    if (activateOnTouch) {
                        // Down activates and stops ancestors from intercepting the gesture so up
                        // or cancel still arrives here to deactivate. Both are consumed, so the
                        // view's own onTouchEvent never sees them and the click listener below
                        // cannot fire while touch activation is on.
                        newHotSpotView.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean handled = true;
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    getParent().requestDisallowInterceptTouchEvent(true);
                                    activate(hotSpot);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    deactivate();
                                } else {
                                    handled = false;
                                }
                                return handled;
                            }
                        });
                    }

                    if (activateOnClick) {
                        newHotSpotView.setOnClickListener(new OnClickListener() {
                            @Override public void onClick(View v) {
                                activate(hotSpot);
                            }
                        });
                    }

                    // Added last, so it draws above the existing children.
                    addView(newHotSpotView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    inactiveHotSpotViews.put(hotSpot, newHotSpotView);
                }
            }
        }

        if (activeHotSpot == null) {
            if (activeHotSpotView != null) {
                removeView(activeHotSpotView);
                activeHotSpotView = null;
            }
        } else {
            // The active view is a separate child from the spot's inactive view; both can be
            // attached at once.
            final View newActiveHotSpotView = activeHotSpot.getView(true);
            if (activeHotSpotView != newActiveHotSpotView) {
                if (activeHotSpotView != null) {
                    removeView(activeHotSpotView);
                }

                if (newActiveHotSpotView != null) {
                    addView(newActiveHotSpotView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }

                activeHotSpotView = newActiveHotSpotView;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // GONE children are skipped by FrameLayout's own layout, so the hot-spot views are hidden
        // first and positioned by hand afterwards.
        for (View view : inactiveHotSpotViews.values()) {
            view.setVisibility(GONE);
        }

        if (activeHotSpotView != null) {
            activeHotSpotView.setVisibility(GONE);
        }

        super.onLayout(changed, left, top, right, bottom);

        for (Map.Entry<HotSpot, View> entry : inactiveHotSpotViews.entrySet()) {
            HotSpot hotSpot = entry.getKey();
            View hotSpotView = entry.getValue();
            layoutHotSpotView(hotSpot, hotSpotView, false);
        }

        if (activeHotSpot != null && activeHotSpotView != null) {
            layoutHotSpotView(activeHotSpot, activeHotSpotView, true);
        }
    }

    /**
     * Example: location (50, 20), bounds (100, 40), container 400x200 give 50*4 = 200 and 20*5 =
     * 100; the compound assignment truncates the double back to int. The anchor's corner point of
     * the view is then subtracted, so that point lands on the location.
     */
    private void layoutHotSpotView(HotSpot hotSpot, View hotSpotView, boolean active) {
        Point location = hotSpot.getLocation();
        int locationInViewX = location.x, locationInViewY = location.y,
                locationWidth = dataSource.getLocationBounds().x, locationHeight = dataSource.getLocationBounds().y;
        // When no descendant has that id, positions are relative to this layout and no offset is
        // added.
        View containerView = findViewById(locationsInView);
        if (containerView == null) {
            containerView = this;
        }

        if (locationWidth > 0) {
            locationInViewX *= (double) containerView.getWidth() / locationWidth;
        }

        if (locationHeight > 0) {
            locationInViewY *= (double) containerView.getHeight() / locationHeight;
        }

        Anchor anchor = hotSpot.getAnchor(hotSpotView, active, 0, 0);
        Point corner = anchor.cornerOf(new Rect(0, 0, hotSpotView.getMeasuredWidth(), hotSpotView.getMeasuredHeight()));
        int l = locationInViewX - corner.x + (containerView == this ? 0 : containerView.getLeft()),
                t = locationInViewY - corner.y + (containerView == this ? 0 : containerView.getTop());
        int r = l + hotSpotView.getMeasuredWidth(), b = t + hotSpotView.getMeasuredHeight();
        // Overflow past the right edge, capped at l; for example l = 350, width 40, layout 360
        // gives r = 390 and xOff = min(30, 350) = 30, and it is 0 when the view fits.
        int xOff = Math.min(Math.max(0, r - getWidth()), l), yOff = Math.min(Math.max(0, b - getHeight()), t);

        // Only an overflowing view asks its spot for an anchor a second time, now with the
        // offsets, and its rectangle is recomputed.
        if (xOff != 0 || yOff != 0) {
            anchor = hotSpot.getAnchor(hotSpotView, active, xOff, yOff);
            corner = anchor.cornerOf(new Rect(0, 0, hotSpotView.getMeasuredWidth(), hotSpotView.getMeasuredHeight()));
            l = locationInViewX - corner.x + (containerView == this ? 0 : containerView.getLeft());
            t = locationInViewY - corner.y + (containerView == this ? 0 : containerView.getTop());
            r = l + hotSpotView.getMeasuredWidth();
            b = t + hotSpotView.getMeasuredHeight();
            measureChild(hotSpotView, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        ViewUtils.printIfDebugTag(this, "Hotspot at: %d, %d [bounds: %d, %d], anchor: %s, layed out at: l=%d, t=%d, r=%d, b=%d", location.x, location.y, locationWidth, locationHeight, anchor, l, t, r, b);
        hotSpotView.layout(l, t, r, b);
        // Undoes the GONE set at the start of onLayout.
        hotSpotView.setVisibility(VISIBLE);
    }
}
