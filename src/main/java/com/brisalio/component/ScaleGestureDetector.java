package com.brisalio.component;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The app's pinch detector, working like android.view.ScaleGestureDetector (which it drives),
 * except that onTouchEvent reports whether a pinch is in progress. PanZoomView relies on that to
 * intercept touches only once a pinch starts, so taps still reach its children. Double-tap-drag
 * scaling is off: PanZoomView handles double taps itself.
 */
public class ScaleGestureDetector {
    private final android.view.ScaleGestureDetector detector;

    public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
        detector = new android.view.ScaleGestureDetector(context,
                new android.view.ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector d) {
                        return listener.onScale(ScaleGestureDetector.this);
                    }

                    @Override
                    public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                        return listener.onScaleBegin(ScaleGestureDetector.this);
                    }

                    @Override
                    public void onScaleEnd(android.view.ScaleGestureDetector d) {
                        listener.onScaleEnd(ScaleGestureDetector.this);
                    }
                });
        detector.setQuickScaleEnabled(false);
    }

    /**
     * Feeds a touch event to the detector.
     *
     * @return true while a pinch is in progress.
     */
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return detector.isInProgress();
    }

    /** The span ratio since the previous scale event, e.g. 1.1 when the fingers spread by 10%. */
    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    /** X of the pinch's focal point, in view coordinates. */
    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }
}
