package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Tells an AnnotationLayout how to place annotation views; subclasses override the defaults.
 */
public class AnnotationConfig {
    /**
     * The point of the view, relative to its top-left, that sits on the annotation's position.
     * Defaults to the view's centre.
     */
    public PointF annotationCenterPoint(int type, int index, View annotView) {
        return new PointF(annotView.getMeasuredWidth() / 2f, annotView.getMeasuredHeight() / 2f);
    }

    /**
     * Called for a view lying wholly outside the map view, with the placement it would get.
     * offscreenDx and offscreenDy are how far it lies past the edges: positive past the right or
     * bottom edge, negative past the left or top one, so subtracting them from the placement
     * brings the view just inside. Defaults to the placement unchanged.
     */
    public AnnotationPlacement annotationUpdateOffscreenPlacement(int type, int index, View annotView,
            AnnotationPlacement ap, int offscreenDx, int offscreenDy) {
        return ap;
    }

    /**
     * Where an annotation view goes: its top-left in the map view, and the visibility it gets.
     */
    public static class AnnotationPlacement {
        public int x;
        public int y;
        public int visibility;

        public AnnotationPlacement(int x, int y, int visibility) {
            this.x = x;
            this.y = y;
            this.visibility = visibility;
        }
    }
}
