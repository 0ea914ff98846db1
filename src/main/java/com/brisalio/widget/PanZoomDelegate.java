package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Supplies the zoomed view of a PanZoomView and the sizes its zoom range is computed from, and
 * follows every pan or zoom.
 */
public interface PanZoomDelegate {
    /** The view PanZoomView shows, filling it; it draws the content at the current pan/zoom. */
    View getView();

    /**
     * The screen area the content must fit (or cover) at minimum zoom, given the view size
     * less padding.
     */
    PointF getScreenSizeForMinZoom(float widthView, float heightView);

    /** The screen area the whole content fits at maximum zoom, given the view size less padding. */
    PointF getScreenSizeForMaxZoom(float widthView, float heightView);

    /** Logical size of the content, in content units. */
    PointF getContentSize();

    /** Size of the space annotation points are given in, e.g. the original image size. */
    PointF getAnnotationSize();

    /** Called after every change of zoom or scroll. */
    void onPanZoom(PanZoomView panZoomView);
}
