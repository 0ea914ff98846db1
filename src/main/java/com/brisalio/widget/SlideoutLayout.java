package com.brisalio.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that slides its content in and out from its gravity edge by animating its own size
 * between 0 and the content's natural size, clipping the content meanwhile. With gravity TOP (the
 * default) or BOTTOM it slides vertically, with LEFT or RIGHT horizontally.
 */
public class SlideoutLayout extends FrameLayout {
    private int gravity = Gravity.TOP;
    private int duration = 300;
    /** The size shown along the sliding axis; -1 shows the natural size. */
    private int size = -1;
    private int natural;
    /** The size last shown on screen along the sliding axis. */
    private int shownSize;
    private boolean releaseAtNatural;
    private ValueAnimator animator;
    private final List<Runnable> afterLayout = new ArrayList<Runnable>();
    private final List<Runnable> posted = new ArrayList<Runnable>();

    public SlideoutLayout(Context context) {
        this(context, null);
    }

    public SlideoutLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideoutLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideoutLayout);
        gravity = a.getInt(R.styleable.SlideoutLayout_android_gravity, gravity);
        a.recycle();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private boolean vertical() {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0 || (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        natural = vertical() ? getMeasuredHeight() : getMeasuredWidth();
        if (releaseAtNatural && animator == null && size == natural) {
            size = -1;
            releaseAtNatural = false;
        }
        if (size >= 0)
            setMeasuredDimension(vertical() ? getMeasuredWidth() : size, vertical() ? size : getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left, h = bottom - top;
        if (isShown())
            shownSize = vertical() ? h : w;
        // Children keep their natural size; the edge opposite the gravity moves with the size.
        super.onLayout(changed, 0, 0, vertical() ? w : Math.max(w, natural), vertical() ? Math.max(h, natural) : h);
        int shift = size < 0 ? 0 : size - natural;
        boolean fromStart = vertical() ? (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM
                : (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT;
        if (fromStart && shift != 0)
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (vertical())
                    child.offsetTopAndBottom(shift);
                else
                    child.offsetLeftAndRight(shift);
            }
        if (!afterLayout.isEmpty()) {
            for (Runnable r : afterLayout)
                post(r);
            posted.addAll(afterLayout);
            afterLayout.clear();
        }
    }

    /** Runs r once, after the next layout. */
    public void queueOnLayout(Runnable r) {
        afterLayout.add(r);
        requestLayout();
    }

    private int shown() {
        return size >= 0 ? size : natural;
    }

    /** Animates from one size to another; a null target ends at the natural size. */
    private void animate(int from, final Integer to, final Runnable done) {
        if (animator != null)
            animator.cancel();
        if (to != null && to == 0) {
            // Sliding out to nothing supersedes what was queued for the content's layout.
            afterLayout.clear();
            for (Runnable r : posted)
                removeCallbacks(r);
        }
        posted.clear();
        releaseAtNatural = false;
        size = from;
        requestLayout();
        final ValueAnimator sizeAnimator = ValueAnimator.ofInt(from, to == null ? natural : to);
        sizeAnimator.setDuration(duration);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                size = (Integer) va.getAnimatedValue();
                requestLayout();
            }
        });
        sizeAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == sizeAnimator)
                    animator = null;
                if (cancelled)
                    return;
                if (to == null)
                    size = -1;
                else
                    releaseAtNatural = to > 0;
                requestLayout();
                if (done != null)
                    done.run();
            }
        });
        animator = sizeAnimator;
        sizeAnimator.start();
    }

    /** Slides the content in, from what was last shown (nothing when retracted or new). */
    public void triggerExpand() {
        animate(size >= 0 ? size : shownSize, null, null);
    }

    /**
     * Slides the content out, then runs done, which may change the content; what remains of it
     * then shows at its natural size.
     */
    public void triggerRetract(final Runnable done) {
        animate(shown(), 0, new Runnable() {
            @Override
            public void run() {
                if (done != null)
                    done.run();
                size = -1;
                requestLayout();
            }
        });
    }

    /** Shows the content at its natural size at once. */
    public void setRetractSize() {
        if (animator != null)
            animator.cancel();
        size = -1;
        requestLayout();
    }

    /**
     * Animates to the given size, or, with slideIn, from the given size to the natural one; then
     * runs done. Only the size along the sliding axis is used.
     */
    public void triggerResize(int w, int h, boolean slideIn, Runnable done) {
        int target = vertical() ? h : w;
        if (slideIn)
            animate(target, null, done);
        else
            animate(shown(), target, done);
    }
}
