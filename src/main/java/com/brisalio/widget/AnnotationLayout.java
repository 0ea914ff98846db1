package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.widget.AnnotationConfig.AnnotationPlacement;

/**
 * The layer a MapView shows over its zoomed view. It holds the views of an AnnotationDelegate's
 * annotations and keeps each on its content position as the map pans and zooms.
 */
public class AnnotationLayout extends ViewGroup {
    private final MapView mapView;
    private AnnotationConfig config = new AnnotationConfig();
    private AnnotationDelegate delegate;
    /** The annotation views by type, then index. */
    private View[][] views = new View[0][];
    /** Types flagged by setAnnotationViewNeedsUpdate, updated on the next layout. */
    private boolean[] needsUpdate = new boolean[0];

    AnnotationLayout(Context context, MapView mapView) {
        super(context);
        this.mapView = mapView;
    }

    public void setConfig(AnnotationConfig config) {
        this.config = config;
        placeAnnotations();
    }

    /**
     * Replaces the annotation views with the delegate's, each created once and updated. A null
     * delegate leaves the layer empty.
     */
    public void setDelegate(final AnnotationDelegate delegate) {
        removeAllViews();
        this.delegate = delegate;
        int types = delegate == null ? 0 : delegate.getNumberOfAnnotationTypes();
        views = new View[types][];
        needsUpdate = new boolean[types];
        for (int type = 0; type < types; type++) {
            views[type] = new View[delegate.getNumberOfAnnotations(type)];
            for (int index = 0; index < views[type].length; index++) {
                View view = delegate.getAnnotationView(type, index);
                final int annotationType = type, annotationIndex = index;
                // Set before the first update, so the delegate may make the view unclickable.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delegate.onAnnotationActivated(annotationType, annotationIndex, v);
                    }
                });
                views[type][index] = view;
                addView(view);
                delegate.updateAnnotationView(type, index, view);
            }
        }
        placeAnnotations();
    }

    /** Updates every view of the type now and places them again. */
    public void updateAnnotations(int type) {
        if (type < 0 || type >= views.length)
            return;
        updateViews(type);
        placeAnnotations();
    }

    /** Has the views of the type updated and placed on the next layout. */
    public void setAnnotationViewNeedsUpdate(int type) {
        if (type < 0 || type >= needsUpdate.length)
            return;
        needsUpdate[type] = true;
        requestLayout();
    }

    private void updateViews(int type) {
        needsUpdate[type] = false;
        for (int index = 0; index < views[type].length; index++)
            delegate.updateAnnotationView(type, index, views[type][index]);
    }

    /**
     * Lays each view out so that its config centre point sits on its position at the map's
     * current pan/zoom. Views wholly outside the map get the config's off-screen placement.
     */
    void placeAnnotations() {
        int width = mapView.getWidth(), height = mapView.getHeight();
        // Nothing to place on before the map's first layout, which places them.
        if (width == 0 || height == 0)
            return;
        for (int type = 0; type < views.length; type++) {
            for (int index = 0; index < views[type].length; index++) {
                View view = views[type][index];
                Point position = delegate.getAnnotationPosition(type, index);
                PointF screen = mapView.contentToScreen(new PointF(position.x, position.y));
                PointF center = config.annotationCenterPoint(type, index, view);
                int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
                AnnotationPlacement ap = new AnnotationPlacement(Math.round(screen.x - center.x),
                        Math.round(screen.y - center.y), view.getVisibility());
                if (ap.x >= width || ap.x + w <= 0 || ap.y >= height || ap.y + h <= 0) {
                    // Overflow past the edges, e.g. 40 when the right edge is 40 px past the
                    // map's, or the (negative) left when it starts before the map.
                    int dx = Math.min(Math.max(0, ap.x + w - width), ap.x);
                    int dy = Math.min(Math.max(0, ap.y + h - height), ap.y);
                    ap = config.annotationUpdateOffscreenPlacement(type, index, view, ap, dx, dy);
                }
                view.layout(ap.x, ap.y, ap.x + w, ap.y + h);
                if (view.getVisibility() != ap.visibility)
                    view.setVisibility(ap.visibility);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int type = 0; type < needsUpdate.length; type++) {
            if (needsUpdate[type])
                updateViews(type);
        }
        placeAnnotations();
    }
}
