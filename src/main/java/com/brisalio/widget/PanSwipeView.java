/*
 * A FrameLayout base that turns horizontal drags, taps and flings into the abstract onDrag, onTap
 * and onDragEnd callbacks. Both onInterceptTouchEvent and onTouchEvent feed one GestureDetector
 * whose listener is this view. The shared isIntercepting flag records which path the current event
 * took: taps and flings fire only when it is false, and drags seen while intercepting must first
 * pass the touch slop. Parent interception is blocked while a drag is claimed and released on
 * fling, up or cancel.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PanSwipeView extends FrameLayout implements GestureDetector.OnGestureListener {

    protected boolean isIntercepting;
    /**
     * Built during field initialization, after the FrameLayout constructor has run, so
     * getContext() is already set.
     */
    protected GestureDetector dragDetector = new GestureDetector(getContext(), this);

    abstract protected void onTap(int x);

    abstract protected void onDrag(float dx, float distance);

    abstract protected void onDragEnd(int direction);

    protected void onTouchGestureBegin() {
        // Do nothing by default
    }

    /**
     * With the default of true, isIntercepting becomes false, every touch is stolen at once and
     * children never receive it.
     */
    protected boolean shouldBlockChildTouchEvents(int x) {
        return true;
    }

    protected boolean shouldScroll() {
        return true;
    }

    protected int getDistanceToActivateDrag() {
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    protected int getVelocityToActivateSwipe() {
        return getResources().getDimensionPixelSize(R.dimen.spinner_fling_velocity_activate);
    }

    public PanSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanSwipeView(Context context) {
        this(context, null, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean consumeGesture = false;
        if (isEnabled() && shouldScroll()) {
            // Blocked child touches are always intercepted
            consumeGesture = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchGestureBegin();
            }
            int x = (int)ev.getX();
            // True means children may keep the touch while the detector decides whether a drag
            // should take it over.
            isIntercepting = !shouldBlockChildTouchEvents(x);
            if (isIntercepting) {
                consumeGesture = dragDetector.onTouchEvent(ev);
            }
        }
        return consumeGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumeEvent = false;
        if (isEnabled() && shouldScroll()) {
            consumeEvent = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchGestureBegin();
            }
            isIntercepting = false;

            // If the detector treats the up as a fling, onFling has already reported the end;
            // otherwise the end is reported here with direction 0.
            if (!dragDetector.onTouchEvent(event)) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    onDragFinished();
                }
            }
        }
        return consumeEvent;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are reported only for events that came through onTouchEvent.
        boolean tapConsumed = !isIntercepting;
        if (tapConsumed) {
            onTap((int)e.getX());
        }
        return tapConsumed;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean consumed = false;
        float dxTotal = e2.getRawX() - e1.getRawX();
        int dragDistanceActivate = getDistanceToActivateDrag();

        // Example: with a slop of 16 px, an intercepted move of dxTotal -20 claims the drag, but
        // -10 does not.
        if (!isIntercepting || Math.abs(dxTotal) >= dragDistanceActivate) {
            // Horizontal drag detected
            consumed = true;
        }
        if (consumed) {
            getParent().requestDisallowInterceptTouchEvent(true);

            onDrag(dxTotal, distanceX);

        } else {
            // Vertical drag - may be intended for the parent
            float dy = e2.getRawY() - e1.getRawY();
            // Keeps the parent blocked only while vertical travel stays under the slop, so larger
            // vertical moves can go to the parent.
            getParent().requestDisallowInterceptTouchEvent(Math.abs(dy) < dragDistanceActivate);
        }

        return consumed;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Do nothing
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        getParent().requestDisallowInterceptTouchEvent(false);
        boolean fling = !isIntercepting;

        if (fling) {
            if (Math.abs(velocityX) > getVelocityToActivateSwipe()) {
                // The direction is the opposite sign of the velocity: a fast rightward fling
                // (positive velocityX) gives -1.
                int direction = -Integer.signum((int)velocityX);
                onDragEnd(direction);
            } else {
                onDragEnd(0);
            }
        }
        return fling;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Do nothing
    }

    /**
     * Used when a gesture ends without a fling: the parent is allowed to intercept again and no
     * direction is reported.
     */
    private void onDragFinished() {
        getParent().requestDisallowInterceptTouchEvent(false);
        onDragEnd(0);
    }
}
