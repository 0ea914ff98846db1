package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * An ImageView that can stretch itself, keeping the image's aspect, to a fraction of the space it
 * is offered (aspectPreservingStretchHorizontalPct / VerticalPct, e.g. 1.0 fills the width), place
 * its image by android:gravity, and dim while pressed (dimOnTouch).
 */
public class TristanImageView extends ImageView {
    /** Laid over the image while it is pressed. */
    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private int gravity;
    private float stretchHorizontalPct;
    private float stretchVerticalPct;
    private boolean dimOnTouch;
    private boolean dimmed;
    private final RectF drawnRect = new RectF();
    private final Rect boxRect = new Rect();
    private final Rect placedRect = new Rect();

    public TristanImageView(Context context) {
        this(context, null);
    }

    public TristanImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TristanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanImageView);
        gravity = a.getInt(R.styleable.TristanImageView_android_gravity, Gravity.NO_GRAVITY);
        stretchHorizontalPct = a.getFloat(R.styleable.TristanImageView_aspectPreservingStretchHorizontalPct, 0);
        stretchVerticalPct = a.getFloat(R.styleable.TristanImageView_aspectPreservingStretchVerticalPct, 0);
        dimOnTouch = a.getBoolean(R.styleable.TristanImageView_dimOnTouch, false);
        a.recycle();
    }

    /** The maximum width set through setMaxWidth; Integer.MAX_VALUE when none is set. */
    public int getMaximumWidth() {
        return getMaxWidth();
    }

    /** The maximum height set through setMaxHeight; Integer.MAX_VALUE when none is set. */
    public int getMaximumHeight() {
        return getMaxHeight();
    }

    /**
     * The size of a width x height image scaled, keeping its aspect, so that the chosen axis
     * (horizontal or vertical) is pct of its maximum, then shrunk if needed to fit the other
     * maximum. For example 400x200 into 1000x300 at 1.0 horizontally gives 600x300.
     */
    public static Point getStretchedSize(int width, int height, int maxWidth, int maxHeight, float pct, boolean horizontal) {
        if (width <= 0 || height <= 0) {
            return new Point(0, 0);
        }
        double scale = horizontal ? maxWidth * (double) pct / width : maxHeight * (double) pct / height;
        if (horizontal && height * scale > maxHeight) {
            scale = maxHeight / (double) height;
        } else if (!horizontal && width * scale > maxWidth) {
            scale = maxWidth / (double) width;
        }
        scale = Math.max(0, scale);
        return new Point((int) Math.round(width * scale), (int) Math.round(height * scale));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        boolean horizontal = stretchHorizontalPct > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        boolean vertical = stretchVerticalPct > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || !(horizontal || vertical)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int padWidth = getPaddingLeft() + getPaddingRight(), padHeight = getPaddingTop() + getPaddingBottom();
        int maxWidth = available(widthMeasureSpec, getMaximumWidth()) - padWidth;
        int maxHeight = available(heightMeasureSpec, getMaximumHeight()) - padHeight;
        Point size = getStretchedSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), maxWidth, maxHeight,
                horizontal ? stretchHorizontalPct : stretchVerticalPct, horizontal);
        setMeasuredDimension(resolveSize(size.x + padWidth, widthMeasureSpec), resolveSize(size.y + padHeight, heightMeasureSpec));
    }

    private static int available(int measureSpec, int max) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(measureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (dimOnTouch && dimmed != isPressed()) {
            dimmed = isPressed();
            if (dimmed) {
                setColorFilter(DIM_COLOR, PorterDuff.Mode.SRC_ATOP);
            } else {
                clearColorFilter();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (gravity == Gravity.NO_GRAVITY || drawable == null) {
            super.onDraw(canvas);
            return;
        }
        // Moves the image, as the scale type placed it, to the gravity's spot in the padded box.
        drawnRect.set(drawable.getBounds());
        getImageMatrix().mapRect(drawnRect);
        boxRect.set(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        Gravity.apply(gravity, Math.round(drawnRect.width()), Math.round(drawnRect.height()), boxRect, placedRect, getLayoutDirection());
        int saveCount = canvas.save();
        canvas.translate(placedRect.left - drawnRect.left, placedRect.top - drawnRect.top);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
