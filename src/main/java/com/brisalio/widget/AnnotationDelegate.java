package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

/**
 * Supplies the annotation views an AnnotationLayout shows over a MapView. Annotations come in
 * types (layers), each holding a number of indexed annotations.
 */
public interface AnnotationDelegate {
    int getNumberOfAnnotationTypes();

    int getNumberOfAnnotations(int type);

    /** Creates the view of one annotation; it is asked once per delegate. */
    View getAnnotationView(int type, int index);

    /** Refreshes an annotation's view after creation and whenever its type is updated. */
    void updateAnnotationView(int type, int index, View view);

    /** The annotation's position in content coordinates. */
    Point getAnnotationPosition(int type, int index);

    /** Called when the annotation's view is tapped. */
    void onAnnotationActivated(int type, int index, View view);
}
