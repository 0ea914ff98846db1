/*
 * An adapter around one PanZoomDelegate: each of the six calls goes to the wrapped delegate with
 * the same arguments, and its result comes back as it is.
 */
package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * A PanZoomDelegate that forwards every call to another one; subclasses override the calls they
 * want to adjust.
 */
public class PanZoomDelegateWrapper implements PanZoomDelegate {
    /**
     * Set once by the constructor and used by every method, so a null here fails only on the first
     * call.
     */
    private final PanZoomDelegate wrapped;

    public PanZoomDelegateWrapper(PanZoomDelegate wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public View getView() {
        return wrapped.getView();
    }

    /**
     * An override can change the returned size to shift the minimum zoom that PanZoomView
     * computes.
     */
    @Override
    public PointF getScreenSizeForMinZoom(float widthView, float heightView) {
        return wrapped.getScreenSizeForMinZoom(widthView, heightView);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float widthView, float heightView) {
        return wrapped.getScreenSizeForMaxZoom(widthView, heightView);
    }

    @Override
    public PointF getContentSize() {
        return wrapped.getContentSize();
    }

    @Override
    public PointF getAnnotationSize() {
        return wrapped.getAnnotationSize();
    }

    /**
     * An override that does not call through to this stops the wrapped delegate from hearing of
     * pans and zooms.
     */
    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        wrapped.onPanZoom(panZoomView);
    }
}
