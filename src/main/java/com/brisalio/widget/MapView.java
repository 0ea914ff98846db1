package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A PanZoomView showing a map with annotations (markers, a bubble, the user's position) kept on
 * their content positions in an AnnotationLayout above the zoomed view.
 */
public class MapView extends PanZoomView {
    private final AnnotationLayout annotationLayout;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        annotationLayout = new AnnotationLayout(context, this);
    }

    public AnnotationLayout getAnnotationLayout() {
        return annotationLayout;
    }

    /**
     * The annotation layer is a child, above the zoomed view, only while a delegate is set, since
     * PanZoomView takes a lone child for a delegate declared in XML.
     */
    @Override
    public void setDelegate(PanZoomDelegate delegate) {
        super.setDelegate(delegate);
        if (delegate == null)
            removeView(annotationLayout);
        else if (annotationLayout.getParent() == null)
            addView(annotationLayout);
    }

    @Override
    protected void onPanZoom() {
        super.onPanZoom();
        annotationLayout.placeAnnotations();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // PanZoomView lays out only the zoomed view; the layer covers the whole view.
        if (annotationLayout.getParent() == this)
            annotationLayout.layout(0, 0, right - left, bottom - top);
    }
}
