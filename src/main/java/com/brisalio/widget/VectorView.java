package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Draws a vector map, a one-page PDF floor plan, at its PanZoomView's current pan/zoom. The
 * content size is the page size in points.
 */
public class VectorView extends View implements PanZoomDelegate {
    private PdfRenderer renderer;
    private int pageWidth;
    private int pageHeight;
    private VectorViewDelegate delegate;
    /** Maps page points to view pixels at the current pan/zoom. */
    private final Matrix transform = new Matrix();
    private final Paint pagePaint = new Paint();
    private Bitmap bitmap;
    /** Set when the bitmap no longer shows the current transform. */
    private boolean stale = true;

    public VectorView(Context context) {
        super(context);
        pagePaint.setColor(Color.WHITE);
    }

    /**
     * Opens the map file. Throws if it cannot be read as a PDF or has no page.
     */
    public void loadMap(File file) throws IOException {
        renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = renderer.openPage(0);
        pageWidth = page.getWidth();
        pageHeight = page.getHeight();
        page.close();
        stale = true;
    }

    public void setDelegate(VectorViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /** Fits the page within the view less the initial padding on each side. */
    @Override
    public PointF getScreenSizeForMinZoom(float widthView, float heightView) {
        int padding = 2 * delegate.getInitialPadding();
        return PanZoomView.screenSizeForZoomMinCentered(this, widthView - padding, heightView - padding);
    }

    /**
     * Max zoom is the zoom covering the view less the dynamic padding on each side, times the zoom
     * multiplier.
     */
    @Override
    public PointF getScreenSizeForMaxZoom(float widthView, float heightView) {
        int padding = 2 * delegate.getDynamicPadding();
        PointF size = PanZoomView.screenSizeForZoomMinFill(this, widthView - padding, heightView - padding);
        float multiplier = delegate.getZoomMultiplier();
        return new PointF(size.x * multiplier, size.y * multiplier);
    }

    @Override
    public PointF getContentSize() {
        return new PointF(pageWidth, pageHeight);
    }

    @Override
    public PointF getAnnotationSize() {
        return new PointF(pageWidth, pageHeight);
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        // The same mapping the annotations are placed with.
        PointF origin = panZoomView.contentToScreen(new PointF(0, 0));
        float zoom = panZoomView.zoomScale();
        transform.setScale(zoom, zoom);
        transform.postTranslate(origin.x, origin.y);
        stale = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer == null || getWidth() == 0 || getHeight() == 0)
            return;
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            stale = true;
        }
        if (stale) {
            // The renderer draws over what the bitmap holds, so the page gets a white sheet first.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas sheet = new Canvas(bitmap);
            sheet.concat(transform);
            sheet.drawRect(0, 0, pageWidth, pageHeight, pagePaint);
            PdfRenderer.Page page = renderer.openPage(0);
            page.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            stale = false;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Tunes the zoom range of a VectorView.
     */
    public interface VectorViewDelegate {
        /** Max zoom relative to the zoom at which the map covers the view. */
        float getZoomMultiplier();

        /** Pixels kept free around the map at minimum zoom. */
        int getInitialPadding();

        /** Pixels left out of the view size when computing the max zoom. */
        int getDynamicPadding();
    }
}
