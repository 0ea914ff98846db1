package com.brisalio.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

/**
 * A view that fills itself only when it comes near the visible part of its scroll view and,
 * if setUnloadWhenInvisible(true), releases its content once it is far from it again. Its
 * IrregularGridView decides when: it calls onLoad then onUpdateUI on loading, and onUnloadUI on
 * unloading. An unloaded view keeps the height it had while loaded, so the grid does not shift.
 */
public class LazyLoadView extends FrameLayout {
    private boolean loaded;
    private boolean unloadWhenInvisible;
    private int loadedHeight;

    public LazyLoadView(Context context) {
        super(context);
    }

    /** Prepares the content; returning false leaves the view unloaded, to be tried again later. */
    protected boolean onLoad() {
        return true;
    }

    /** Fills the view once it is loaded. */
    protected void onUpdateUI() {
    }

    /** Releases what loading took, such as images. */
    protected void onUnloadUI() {
    }

    /** Whether loading shows the content at once instead of fading it in. */
    public boolean isSkipLoadAnimation() {
        return false;
    }

    public void setUnloadWhenInvisible(boolean unloadWhenInvisible) {
        this.unloadWhenInvisible = unloadWhenInvisible;
    }

    boolean isLoaded() {
        return loaded;
    }

    /** Loads the view if it is not loaded; animate=false skips the fade in regardless. */
    void load(boolean animate) {
        if (!loaded && onLoad()) {
            loaded = true;
            onUpdateUI();
            if (animate && !isSkipLoadAnimation()) {
                Animations.fadeIn(200L).start(this);
            }
        }
    }

    /** Unloads the view if it is loaded and asked to unload when invisible. */
    void unload() {
        if (loaded && unloadWhenInvisible) {
            loaded = false;
            onUnloadUI();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (loaded) {
            loadedHeight = getMeasuredHeight();
        } else if (loadedHeight > getMeasuredHeight() && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), resolveSize(loadedHeight, heightMeasureSpec));
        }
    }
}
