package com.brisalio.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * Horizontal pager showing the selected item centred with its neighbours beside it, so items
 * narrower than the spinner let the neighbours peek in. A swipe or fling moves the selection by
 * one item and a tap on a neighbour selects it; the selected item keeps its own touches. With
 * repeating items the selection wraps around. Item views come from the delegate as they are needed.
 */
public class InfiniteSpinner extends PanSwipeView {

    /** Supplies the items and hears of selection changes: deselection of the old, then selection of the new. */
    public interface Delegate {
        int getSpinnerItemCount(InfiniteSpinner spinner);

        View getSpinnerItemView(InfiniteSpinner spinner, int index);

        void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view);

        void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view);
    }

    /** Supplies the spoken description of the selected item. */
    public interface SpinnerAccessibilityDelegate {
        CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index);

        /** A template formatted with the one-based index and the count, e.g. "%1$d of %2$d". */
        String getSpinnerLabelXOfYString(InfiniteSpinner spinner);
    }

    /** Hooks that shape the spinner; each default suits a full-width pager of repeating items. */
    public static class Config {
        public Config() {
        }

        public boolean shouldScroll(InfiniteSpinner spinner) {
            return true;
        }

        public boolean shouldRepeatItems(InfiniteSpinner spinner) {
            return true;
        }

        /** Views to build beyond each neighbour of the selected item. */
        public int extraViewsToPreload(InfiniteSpinner spinner) {
            return 0;
        }

        public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int index, View view) {
            return MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        }

        /** The width an item takes in the row of items. */
        public int getItemWidth(InfiniteSpinner spinner, int index, View view) {
            return view.getMeasuredWidth();
        }
    }

    private static final int SETTLE_DURATION = 250;

    private Config config = new Config();
    private Delegate delegate;
    private SpinnerAccessibilityDelegate accessibilityDelegate;
    private int count;
    /** The selected item, or -1 without items. */
    private int index = -1;
    /** The selected slot. Slots count items along the row; with repeating items index is position modulo count. */
    private int position;
    /** Views of the slots around position, keyed by slot. */
    private final SparseArray<View> views = new SparseArray<View>();
    /** Horizontal shift of the row from rest, in pixels; positive shows the previous items. */
    private float offset;
    private float dragStartOffset;
    private ValueAnimator settler;
    /** The item last reported selected, or -1, and its view. */
    private int announced = -1;
    private View announcedView;

    private final Runnable announcer = new Runnable() {
        @Override
        public void run() {
            announceSelection(false);
        }
    };

    public InfiniteSpinner(Context context) {
        super(context);
    }

    public InfiniteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConfig(Config config) {
        this.config = config;
        requestLayout();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        reloadData();
    }

    public void setSpinnerAccessibilityDelegate(SpinnerAccessibilityDelegate accessibilityDelegate) {
        this.accessibilityDelegate = accessibilityDelegate;
    }

    public int getSelectedIndex() {
        return index;
    }

    /**
     * Selects the item at once. With repeating items an index out of range wraps around; otherwise
     * it is clamped to the first or last item.
     */
    public void selectIndex(int newIndex) {
        if (count == 0) {
            return;
        }
        newIndex = repeats() ? floorMod(newIndex, count) : Math.max(0, Math.min(newIndex, count - 1));
        moveTo(position + newIndex - index, false);
    }

    /**
     * Drops every item view and asks the delegate again, selecting the first item. The old
     * selection is reported deselected only if its index still exists. The new selection is
     * reported on the next loop, unless selectIndex reports it sooner.
     */
    public void reloadData() {
        stopSettling();
        removeAllViews();
        views.clear();
        count = delegate == null ? 0 : delegate.getSpinnerItemCount(this);
        if (announced >= 0 && announced < count) {
            delegate.onSpinnerItemDeselected(this, announced, announcedView);
        }
        announced = -1;
        announcedView = null;
        index = count > 0 ? 0 : -1;
        position = 0;
        offset = 0;
        fillViews();
        requestLayout();
        removeCallbacks(announcer);
        if (count > 0) {
            post(announcer);
        }
    }

    private boolean repeats() {
        return count > 1 && config.shouldRepeatItems(this);
    }

    private static int floorMod(int value, int modulus) {
        return ((value % modulus) + modulus) % modulus;
    }

    private int indexAt(int slot) {
        return repeats() ? floorMod(slot, count) : slot;
    }

    /** Adds the views of the slots near position from the delegate and removes those farther away. */
    private void fillViews() {
        int reach = 1 + Math.max(0, config.extraViewsToPreload(this));
        for (int i = views.size() - 1; i >= 0; i--) {
            if (Math.abs(views.keyAt(i) - position) > reach) {
                removeView(views.valueAt(i));
                views.removeAt(i);
            }
        }
        for (int slot = position - reach; slot <= position + reach; slot++) {
            if (views.get(slot) == null && (repeats() || (slot >= 0 && slot < count))) {
                View view = delegate.getSpinnerItemView(this, indexAt(slot));
                // A delegate may hand out the view of another slot again; a view is shown once.
                if (view != null && view.getParent() == null) {
                    views.put(slot, view);
                    addView(view);
                }
            }
        }
    }

    /** Selects a slot; animated, the row slides from where it is now to its new rest. */
    private void moveTo(int slot, boolean animate) {
        stopSettling();
        View target = views.get(slot);
        float start = animate && target != null ? centreShift(target) : 0;
        position = slot;
        index = indexAt(slot);
        fillViews();
        offset = start;
        requestLayout();
        layoutRow();
        announceSelection(animate);
        if (animate) {
            settle();
        }
    }

    private void announceSelection(boolean speak) {
        removeCallbacks(announcer);
        if (announced == index || index < 0) {
            return;
        }
        if (announced >= 0) {
            delegate.onSpinnerItemDeselected(this, announced, announcedView);
        }
        announced = index;
        announcedView = views.get(position);
        delegate.onSpinnerItemSelected(this, index, announcedView);
        if (accessibilityDelegate != null) {
            String xOfY = String.format(accessibilityDelegate.getSpinnerLabelXOfYString(this), index + 1, count);
            CharSequence item = accessibilityDelegate.getSpinnerItemContentDescription(this, index);
            CharSequence description = TextUtils.isEmpty(item) ? xOfY : item + ", " + xOfY;
            setContentDescription(description);
            if (speak) {
                announceForAccessibility(description);
            }
        }
    }

    /** How far the centre of a view lies right of the spinner's centre. */
    private float centreShift(View view) {
        return (view.getLeft() + view.getRight() - getWidth()) / 2f;
    }

    /** Slides the row back to rest. */
    private void settle() {
        if (offset == 0) {
            return;
        }
        settler = ValueAnimator.ofFloat(offset, 0);
        settler.setDuration(SETTLE_DURATION);
        settler.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                layoutRow();
            }
        });
        settler.start();
    }

    /** Brings a running slide to its end. */
    private void stopSettling() {
        if (settler != null) {
            ValueAnimator running = settler;
            settler = null;
            running.end();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widest = 0;
        int tallest = 0;
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            int heightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, view.getLayoutParams().height);
            view.measure(config.getViewWidthMeasureSpec(this, width, indexAt(views.keyAt(i)), view), heightSpec);
            widest = Math.max(widest, view.getMeasuredWidth());
            tallest = Math.max(tallest, view.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = widest;
        }
        setMeasuredDimension(width, resolveSize(tallest + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRow();
    }

    /** Places the selected view at the centre, shifted by offset, and its neighbours side by side. */
    private void layoutRow() {
        View centre = views.get(position);
        if (centre == null) {
            return;
        }
        float centreX = getWidth() / 2f + offset;
        place(centre, centreX);
        for (int step = -1; step <= 1; step += 2) {
            float x = centreX;
            int slot = position;
            View previous = centre;
            View next;
            while ((next = views.get(slot + step)) != null) {
                x += step * (itemWidth(slot, previous) + itemWidth(slot + step, next)) / 2f;
                place(next, x);
                slot += step;
                previous = next;
            }
        }
    }

    private int itemWidth(int slot, View view) {
        return config.getItemWidth(this, indexAt(slot), view);
    }

    private void place(View view, float centreX) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int left = Math.round(centreX - width / 2f);
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        view.layout(left, top, left + width, top + height);
    }

    @Override
    protected boolean shouldScroll() {
        return count > 1 && config.shouldScroll(this);
    }

    /** Touches on the selected view reach it until they turn into a drag; others are the spinner's. */
    @Override
    protected boolean shouldBlockChildTouchEvents(int x) {
        View centre = views.get(position);
        return centre == null || x < centre.getLeft() || x >= centre.getRight();
    }

    @Override
    protected void onTouchGestureBegin() {
        stopSettling();
        dragStartOffset = offset;
    }

    @Override
    protected void onTap(int x) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (views.keyAt(i) != position && x >= view.getLeft() && x < view.getRight()) {
                moveTo(views.keyAt(i), true);
                return;
            }
        }
        settle();
    }

    @Override
    protected void onDrag(float dx, float distance) {
        float shift = dragStartOffset + dx;
        View centre = views.get(position);
        View neighbour = views.get(shift > 0 ? position - 1 : position + 1);
        if (centre == null) {
            return;
        }
        if (neighbour == null) {
            // Nothing lies beyond the end, so the row only gives a little.
            shift /= 3;
        } else {
            float reach = Math.abs(centreShift(neighbour) - centreShift(centre));
            shift = Math.max(-reach, Math.min(shift, reach));
        }
        offset = shift;
        layoutRow();
    }

    /** Moves in the fling's direction, or without one to the neighbour shifted past half way. */
    @Override
    protected void onDragEnd(int direction) {
        View centre = views.get(position);
        if (direction == 0 && centre != null) {
            float half = centre.getWidth() / 2f;
            direction = offset < -half ? 1 : offset > half ? -1 : 0;
        }
        if (direction != 0 && views.get(position + direction) != null) {
            moveTo(position + direction, true);
        } else {
            settle();
        }
    }
}
