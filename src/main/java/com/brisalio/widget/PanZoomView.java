package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.component.ScaleGestureDetector;

/**
 * PanZoomView allows pan-zooming and scrolling of the content within the view.
 * 
 * It also lets you pass control of the underlying control of the zoomed view
 * to a delegate that controls the underlying view based on changes in the zoom.
 * 
 */
public class PanZoomView extends ViewGroup implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
    private View zoomedView;
    private PanZoomDelegate delegate;
    private OnRecalcListener recalcListener = null;
    private float zoomScale = 1.0f;
    private float minZoomScale = 1.0f;
    private float maxZoomScale = 1.0f;
    /**
     * Content coordinate shown at the view's top-left corner. Screen x maps to content as x /
     * zoomScale + scrollPointContentX.
     */
    private float scrollPointContentX = 0.0f;
    private float scrollPointContentY = 0.0f;
    // Size of the annotation the content is based off. These may be the width
    // and height of an image or the content size.
    private float annotationW = 0.0f;
    private float annotationH = 0.0f;
    // Logical size of the content that is passed to the delegate.
    private float contentW = 0.0f;
    private float contentH = 0.0f;
    private boolean coverScreen = false;
    /**
     * Set on every delegate change. constrainScroll skips clamping while it is set, and the next
     * onLayout clears it before recalculating.
     */
    private boolean delegateChanged;

    private float fingerX = 0.0f;
    private float fingerY = 0.0f;

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private ScaleGestureDetector scaleGestureDetector;

    private boolean scaling = false;

    public PanZoomView(Context context) {
        super(context);
        this.zoomedView = null;
        initView(context);
    }

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.zoomedView = null;
        initView(context);
    }

    /**
     * @param cover If an image is filling the view, whether the image is
     * covering the screen or contained within it.
     */
    public PanZoomView(Context context, boolean cover) {
        super(context);
        this.zoomedView = null;
        coverScreen = cover;
        initView(context);
    }

    private void initView(Context context) {
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Get pan/zoom scrolling state, for saving.
     */
    public ScrollZoomState getScrollZoomState() {
        // Saves the content point at the view's centre. Width 800, zoom 2 and scroll x 100 give
        // centerX 100 + 800 / 2 / 2 = 300. getWidth() / 2 is integer division, so width 801 also
        // gives 400.
        return new ScrollZoomState(zoomScale, scrollPointContentX + getWidth() / 2 / zoomScale, scrollPointContentY
                + getHeight() / 2 / zoomScale);
    }

    /**
     * If loaded from an XML layout, this view may contain a single child which
     * is the zoomed view, its class implementing PanZoomDelegate. That child is
     * removed once attached and set as the delegate, which adds it back as the
     * zoomed view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachIfChildDelegate();
    }

    private void attachIfChildDelegate() {
        // No delegate? We may have been loaded from XML where we have a child
        // view that implements PanZoomDelegate that should be our delegate and child.
        if (this.delegate == null && getChildCount() == 1) {
            View child = getChildAt(0);
            // Removed first because setDelegate adds the delegate's view again, and a view that
            // still has a parent cannot be added.
            removeView(child);
            setDelegate((PanZoomDelegate) child);
        }
    }

    /**
     * Indicates screen bounds, zoom bounds, or content size may have changed,
     * and recalculates anything necessary based on the changes. This happens
     * automatically when setting delegate, and may be manually fired when
     * changes may affect these values.
     */
    public void recalculateScales() {
        if (this.delegate == null) {
            // Without a delegate, zoom resets to 1 at the origin. constrainScroll returns at once
            // here because the delegate is null.
            contentW = annotationW = annotationH = contentH = 0.0f;
            maxZoomScale = minZoomScale = zoomScale = 1.0f;
            scrollPointContentX = 0;
            scrollPointContentY = 0;
            constrainScroll();
            onPanZoom();
            return;
        }

        PointF annotationSize = delegate.getAnnotationSize();
        annotationW = annotationSize.x;
        annotationH = annotationSize.y;
        PointF contentSize = this.delegate.getContentSize();
        contentW = contentSize.x;
        contentH = contentSize.y;
        // A zero content size would divide by zero in the scale ratios below, so it resets the
        // same way as having no delegate.
        if (contentW == 0.0f || contentH == 0.0f) {
            contentW = annotationW = annotationH = contentH = 0.0f;
            maxZoomScale = minZoomScale = zoomScale = 1.0f;
            scrollPointContentX = 0;
            scrollPointContentY = 0;
            constrainScroll();
            onPanZoom();
            return;
        }

        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();

        PointF screenSize = this.delegate.getScreenSizeForMinZoom(viewW, viewH);
        float screenW = screenSize.x;
        float screenH = screenSize.y;
        // Screen 1000x500 with content 2000x2000 gives a cover minimum of 0.5 and a fit minimum of
        // 0.25.
        if (coverScreen)
            minZoomScale = Math.max(screenW / contentW, screenH / contentH);
        else
            // zoom to fit in view
            minZoomScale = Math.min(screenW / contentW, screenH / contentH);

        PointF screenSizeMax = this.delegate.getScreenSizeForMaxZoom(viewW, viewH);
        screenW = screenSizeMax.x;
        screenH = screenSizeMax.y;
        // Max zoom is the largest scale at which the content still fits within the delegate's
        // max-zoom screen size.
        maxZoomScale = Math.min(screenW / contentW, screenH / contentH);

        // The listener may set zoomScale, which is then clamped into range. Without a listener,
        // every recalculation resets zoom to the minimum.
        if (recalcListener != null) {
            recalcListener.onRecalc(this);
            // Sanity check
            if (zoomScale < minZoomScale)
                zoomScale = minZoomScale;
            else if (zoomScale > maxZoomScale)
                zoomScale = maxZoomScale;
        } else {
            zoomScale = minZoomScale;
        }

        // A zero, negative or NaN scale skips clamping.
        if (zoomScale > 0) {
            // constrainScroll divides by the zoom scale
            constrainScroll();
        }
        onPanZoom();

    }

    protected void onPanZoom() {
        if (this.delegate != null)
            delegate.onPanZoom(this);
    }

    private void scrollContent(float deltaScreenX, float deltaScreenY) {
        PointF scrollPos = screenToContent(new PointF(deltaScreenX, deltaScreenY));
        scrollPointContentX = scrollPos.x;
        scrollPointContentY = scrollPos.y;

        constrainScroll();
        onPanZoom();
    }

    private void zoomToPoint(float focusX, float focusY, float newScale) {
        PointF scrollPosContent = screenToContent(new PointF(focusX, focusY));
        zoomScale = newScale;
        // The content point under the focus is read at the old scale, so it stays under the focus.
        // Focus 200, scroll 100, zoom 1 to 2: point 300, new scroll 300 - 200 / 2 = 200.
        scrollPointContentX = scrollPosContent.x - (focusX / zoomScale);
        scrollPointContentY = scrollPosContent.y - (focusY / zoomScale);
        constrainScroll();
        onPanZoom();
    }

    private void constrainScroll() {
        if (delegate == null || this.delegateChanged)
            return;

        // Scroll may go below zero by the padding in content units, letting the left and top
        // padding show.
        float minX = -(getPaddingLeft() / zoomScale);
        float minY = -(getPaddingTop() / zoomScale);
        if (scrollPointContentX < minX)
            scrollPointContentX = minX;
        if (scrollPointContentY < minY)
            scrollPointContentY = minY;

        // Largest scroll that keeps the content's far edge at the view's far edge, less the right
        // or bottom padding.
        float maxX = contentW - (getWidth() / zoomScale) + (getPaddingRight() / zoomScale);
        float maxY = contentH - (getHeight() / zoomScale) + (getPaddingBottom() / zoomScale);
        // adjust midpoint, if needed, before constraining
        float xContentAreaSize = maxX - minX;
        float yContentAreaSize = maxY - minY;
        // If content is smaller than the view, the area is negative and the max drops below the
        // min. The max clamp runs last, so it wins and centres the content. Content 400, view
        // 1000, zoom 1: max is -300, and the content spans screen 300 to 700.
        if (xContentAreaSize < 0) {
            maxX = minX + (xContentAreaSize / 2);
        }
        if (yContentAreaSize < 0) {
            maxY = minY + (yContentAreaSize / 2);
        }

        if (scrollPointContentX > maxX)
            scrollPointContentX = maxX;
        if (scrollPointContentY > maxY)
            scrollPointContentY = maxY;
    }

    public void setDelegate(PanZoomDelegate delegate) {
        if (this.zoomedView != null)
            this.removeView(this.zoomedView);
        this.delegate = delegate;
        if (this.delegate != null) {
            this.zoomedView = this.delegate.getView();
            addView(this.zoomedView, 0);
        } else
            this.zoomedView = null;
        // The scales are recalculated on the next layout, not here.
        delegateChanged = true;
    }

    public PanZoomDelegate getDelegate() {
        // Pick up a child delegate loaded from XML if it isn't attached yet.
        attachIfChildDelegate();
        return this.delegate;
    }

    /**
     * Flag delegate as updated; results in recalculation of scroll and zoom,
     * which may trigger a change in e.g. the loaded image.
     */
    public void reloadDelegate() {
        this.delegateChanged = true;
        requestLayout();
    }

    public View getZoomedView() {
        return zoomedView;
    }

    public void setOnRecalcListener(OnRecalcListener recalcListener) {
        this.recalcListener = recalcListener;
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        this.gestureListener = listener;
    }

    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public int scrollPointContentX() {
        return (int) scrollPointContentX;
    }

    public int scrollPointContentY() {
        return (int) scrollPointContentY;
    }

    public float zoomScale() {
        return zoomScale;
    }

    public float pctScale() {
        // Zoom's position between min and max, e.g. min 0.5, max 2.5, zoom 1.5 gives 0.5. Equal
        // bounds give 1 instead of dividing by zero.
        float pctScale = minZoomScale == maxZoomScale ? 1 : (zoomScale - minZoomScale) / (maxZoomScale - minZoomScale);
        return pctScale;
    }

    public float minZoomScale() {
        return minZoomScale;
    }

    public float maxZoomScale() {
        return maxZoomScale;
    }

    public float annotationWidth() {
        return annotationW;
    }

    public float annotationHeight() {
        return annotationH;
    }

    public float contentWidth() {
        return contentW;
    }

    public float contentHeight() {
        return contentH;
    }

    public PointF contentToScreen(PointF content) {
        return new PointF((content.x - scrollPointContentX) * zoomScale,
                (content.y - scrollPointContentY) * zoomScale);
    }

    public PointF screenToContent(PointF screen) {
        return new PointF((screen.x / zoomScale) + scrollPointContentX,
                (screen.y / zoomScale) + scrollPointContentY);
    }

    /**
     * Helper function that creates a PointF to provides the view bounds for
     * a min zoom PanZoomView where the content does not fill the screen.
     * 
     * @return The size parameter, to center the view within PanZoomView.
     */
    public static PointF screenSizeForZoomMinCentered(PanZoomDelegate delegate, float widthView, float heightView) {
        // Returns the view size unchanged, so the fit minimum fits the whole content inside the
        // view.
        return new PointF(widthView, heightView);
    }

    /**
     * Helper function that creates a PointF that provides the view bounds for
     * min zoom PanZoomView where the content fills the screen
     *
     * @return the content size scaled just enough to cover the given view size.
     */
    public static PointF screenSizeForZoomMinFill(PanZoomDelegate delegate, float widthView, float heightView) {
        PointF contentSize = delegate.getContentSize();
        float widthContent = contentSize.x;
        float heightContent = contentSize.y;
        // View 1000x500 with content 2000x2000 gives zoom 0.5 and a size of 1000x1000, covering
        // both dimensions.
        float zoom = Math.max(widthView/widthContent, heightView / heightContent);
        return new PointF(widthContent * zoom, heightContent * zoom);
    }

    public Point annotationToContentPoint(Point point) {
        // Divides by the annotation size, which is zero until recalculateScales has a delegate
        // with nonzero content.
        return new Point((int) (point.x * contentW / annotationW), (int) (point.y * contentH / annotationH));
    }

    public void maxZoomToContentPoint(Point contentPoint) {
        maxZoomToContentPoint(contentPoint.x, contentPoint.y);
    }

    /**
     * A shortcut to zoom to a point, where the resulting screen zoom
     * may differ across devices with different screen sizes and pixel densities.
     */
    public void maxZoomToContentPoint(int x, int y) {
        this.zoomScale = this.maxZoomScale;
        centerOnContentPoint(x, y);
    }

    /**
     * A shortcut to zoom to a point, where the resulting screen zoom
     * is the same across devices with different screen sizes and pixel densities.
     */
    public void zoomToContentPoint(float zoom, Point contentPoint) {
        zoomToContentPoint(zoom, contentPoint.x, contentPoint.y);
    }

    public void zoomToContentPoint(float zoom, int x, int y) {
        // The zoom is not clamped to min or max here; only the scroll is constrained.
        this.zoomScale = zoom;
        centerOnContentPoint(x, y);
    }

    public void centerOnContentPoint(Point contentPoint) {
        centerOnContentPoint(contentPoint.x, contentPoint.y);
    }

    public void centerOnContentPoint(int x, int y) {
        // The point is placed at the view's centre. getWidth() / 2 truncates before dividing by
        // the zoom.
        scrollPointContentX = x - (getWidth() / 2 / zoomScale);
        scrollPointContentY = y - (getHeight() / 2 / zoomScale);
        constrainScroll();
        onPanZoom();
    }

    protected boolean isDelegateChanged() {
        return delegateChanged;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every child gets exactly this view's measured size
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The zoomed view always fills the whole view. Padding only changes the scroll limits.
        if (this.zoomedView != null) this.zoomedView.layout(0, 0, right - left, bottom - top);
        // Scales are recalculated only when the size or the delegate changed, which also clears
        // delegateChanged.
        if (changed || this.delegateChanged) {
            this.delegateChanged = false;
            recalculateScales();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        float newScale = zoomScale * scaleFactor;
        // Clamps to the current bounds. A NaN or infinite result would leave zoom and scroll
        // unusable, so that step is dropped.
        newScale = Math.max(Math.min(newScale, maxZoomScale), minZoomScale);
        if (!Double.isNaN(newScale) && !Double.isInfinite(newScale))
            zoomToPoint(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), newScale);

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        scaling = false;
        // Resets the pan anchor to the pinch focus so the first scroll after the pinch does not
        // jump from a stale finger position.
        fingerX = scaleGestureDetector.getFocusX();
        fingerY = scaleGestureDetector.getFocusY();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        fingerX = motionEvent.getX();
        fingerY = motionEvent.getY();

        if (gestureListener != null)
            gestureListener.onDown(motionEvent);

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (gestureListener != null)
            gestureListener.onLongPress(motionEvent);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!scaling) {
            // Scrolls by the finger's screen movement since the last event, divided by zoom.
            // Dragging left 40 px at zoom 2 moves the scroll 20 content units right.
            scrollContent(fingerX - e2.getX(), fingerY - e2.getY());
            fingerX = e2.getX();
            fingerY = e2.getY();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        if (gestureListener != null)
            gestureListener.onShowPress(motionEvent);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (gestureListener != null)
            gestureListener.onSingleTapUp(motionEvent);

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumeEvent = isEnabled();
        // ACTION_DOWN is skipped because onInterceptTouchEvent already passed it to both
        // detectors.
        if (consumeEvent && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
            // The non-short-circuit | makes both detectors see every event.
            consumeEvent = gestureDetector.onTouchEvent(event) | scaleGestureDetector.onTouchEvent(event);
        }
        return consumeEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean interceptEvent = isEnabled();
        if (interceptEvent)
            interceptEvent = scaleGestureDetector.onTouchEvent(event) | gestureDetector.onTouchEvent(event);
        return interceptEvent;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Toggles between the bounds: with min 1 and max 4, zoom 3 goes to 1 and zoom 2 goes to 4.
        float newScale = zoomScale > (maxZoomScale + minZoomScale) / 2 ? minZoomScale : maxZoomScale;
        zoomToPoint(motionEvent.getX(), motionEvent.getY(), newScale);
        if (doubleTapListener != null) doubleTapListener.onDoubleTap(motionEvent);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        if (doubleTapListener != null) doubleTapListener.onDoubleTapEvent(motionEvent);
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (doubleTapListener != null) doubleTapListener.onSingleTapConfirmed(motionEvent);
        return false;
    }

    /**
     * Centre is stored in content coordinates, as produced by getScrollZoomState.
     */
    public static class ScrollZoomState {
        public float zoomScale;
        public float centerX;
        public float centerY;

        public ScrollZoomState(float zoomScale, float centerX, float centerY) {
            this.zoomScale = zoomScale;
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }

    public interface OnRecalcListener {
        /**
         * Hook for caller to adjust zoom scale. Zoom scale set for you when it
         * goes out of bounds.
         */
        void onRecalc(PanZoomView zoomer);
    }
}
