package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * PanZoomableImageView loads an image (FileImageView) and displays it
 * through a matrix driven by PanZoomView. It can serve as the
 * PanZoomDelegate for the PanZoomView when used within a PanZoomView.
 * 
 * Subclasses may override the PanZoomDelegate methods to customize behavior.
 * 
 */
public class PanZoomableImageView extends FileImageView implements PanZoomDelegate {
    
    private Matrix m_matrix = new Matrix();
    /**
     * Multiplies both the desired image size and the maximum zoom.
     */
    private float m_zoomFactor = 4;

    public PanZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public PanZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        // Get zoom factor from layout
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanZoomableImageView);
        // Falls back to 4 when the layout gives no value.
        float zoomFactor = a.getFloat(R.styleable.PanZoomableImageView_zoomFactor, 4.0f);
        a.recycle();
        setZoomFactor(zoomFactor);
    }

    protected void init(Context context) {
        setScaleType(ImageView.ScaleType.MATRIX);
        // Default 4x zoom; the XML constructor may override it from an attribute.
        m_zoomFactor = 4;
    }

    public void setZoomFactor(float zoomFactor) {
        m_zoomFactor = zoomFactor;
    }

    // //////////////////////////////
    // FileImageView overrides
    // //////////////////////////////

    @Override
    protected int getDesiredWidth() {
        // A base desired width of 300 with factor 4 gives 1200.
        return (int)(super.getDesiredWidth() * m_zoomFactor);
    }

    @Override
    protected int getDesiredHeight() {
        return (int)(super.getDesiredHeight() * m_zoomFactor);
    }

    // //////////////////////////////
    // PanZoomDelegate implementation
    // //////////////////////////////

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float widthReserved, float heightReserved) {
        return PanZoomView.screenSizeForZoomMinCentered(this, widthReserved, heightReserved);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float widthReserved, float heightReserved) {
        PointF size = PanZoomView.screenSizeForZoomMinFill(this, widthReserved, heightReserved);
        // Max zoom becomes the fill zoom times the factor: a fill zoom of 0.5 with factor 4 gives
        // a max zoom scale of 2.
        return new PointF(size.x * m_zoomFactor, size.y * m_zoomFactor);
    }

    @Override
    protected void didLoadFileImage() {
        super.didLoadFileImage();
        ViewParent parent = getParent();
        // Only a direct PanZoomView parent is notified. Its next layout recalculates the scales
        // for the new image size.
        if (parent instanceof PanZoomView)
            ((PanZoomView) parent).reloadDelegate();
    }

    @Override
    public PointF getContentSize() {
        // Content and annotation sizes are equal, so annotationToContentPoint leaves points
        // unchanged.
        return new PointF(getOriginalWidth(), getOriginalHeight());
    }

    /**
     * Return the original image size.
     */
    @Override
    public PointF getAnnotationSize() {
        return new PointF(getOriginalWidth(), getOriginalHeight());
    }

    /**
     * Applies the matrix operation to PanZoomView's delegate, scaled by
     * PanZoomView's zoom factor, after the drawable has been scaled to the
     * original image width.
     */
    @Override
    public void onPanZoom(PanZoomView zoomerView) {
        float zoomScale = zoomerView.zoomScale();
        Drawable image = getDrawable();
        float factor = 1;
        if (image != null) {
            // Maps drawable pixels to original-size content units: an original of 4000 with a
            // drawable of 1000 gives factor 4.
            factor = (float)getOriginalWidth() / image.getIntrinsicWidth();
        }
        m_matrix.reset();
        m_matrix.postScale(factor, factor);
        // The order makes screen = (content - scroll) * zoom, the inverse of screenToContent. The
        // scroll getters truncate to int.
        m_matrix.postTranslate(-zoomerView.scrollPointContentX(), -zoomerView.scrollPointContentY());
        m_matrix.postScale(zoomScale, zoomScale);
        setImageMatrix(m_matrix);
    }

}
