package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame whose first child is the content, filling the whole area, while the other children are
 * bars drawn over it: headers with layout_gravity top, footers with bottom. The space the bars
 * cover is the content inset. It is measured when the frame's bounds change, and otherwise only
 * when asked (oneshotInsetUpdate), so a bar that grows for a while does not push the content.
 * The insets go to the listener, or without one become the content's top and bottom padding.
 */
public class TranslucentHeaderLayout extends FrameLayout {

    /** Receives the content insets in pixels. */
    public interface ContentInsetListener {
        void onContentInsetsChanged(int left, int top, int right, int bottom);
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    private int topInset;
    private int bottomInset;
    /** Sides, as LEFT..BOTTOM bits, to measure after the next layout. */
    private int pendingSides = LEFT | TOP | RIGHT | BOTTOM;
    private ContentInsetListener listener;

    public TranslucentHeaderLayout(Context context) {
        super(context);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentInsetListener(ContentInsetListener listener) {
        this.listener = listener;
        oneshotInsetUpdate(true, true, true, true);
    }

    /** Measures the flagged insets once more after the next layout and reports them. */
    public void oneshotInsetUpdate(boolean left, boolean top, boolean right, boolean bottom) {
        pendingSides |= (left ? LEFT : 0) | (top ? TOP : 0) | (right ? RIGHT : 0) | (bottom ? BOTTOM : 0);
        requestLayout();
    }

    /** A listener that gives every child of group the insets as its top and bottom padding. */
    public static ContentInsetListener updateChildrenListener(final ViewGroup group) {
        return new ContentInsetListener() {
            @Override
            public void onContentInsetsChanged(int left, int top, int right, int bottom) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    setVerticalPadding(group.getChildAt(i), top, bottom);
                }
            }
        };
    }

    private static void setVerticalPadding(View view, int top, int bottom) {
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            pendingSides = LEFT | TOP | RIGHT | BOTTOM;
        }
        if (pendingSides == 0) {
            return;
        }
        // Bars sit at the top or bottom only, so the left and right insets stay 0.
        int headers = 0;
        int footers = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View bar = getChildAt(i);
            if (bar.getVisibility() == GONE) {
                continue;
            }
            int gravity = ((LayoutParams) bar.getLayoutParams()).gravity;
            int vertical = gravity == LayoutParams.UNSPECIFIED_GRAVITY ? Gravity.TOP : gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.BOTTOM) {
                footers = Math.max(footers, getHeight() - bar.getTop());
            } else if (vertical == Gravity.TOP || vertical == 0) {
                // FrameLayout places a child without vertical gravity at the top.
                headers = Math.max(headers, bar.getBottom());
            }
        }
        if ((pendingSides & TOP) != 0) {
            topInset = headers;
        }
        if ((pendingSides & BOTTOM) != 0) {
            bottomInset = footers;
        }
        pendingSides = 0;
        if (listener != null) {
            listener.onContentInsetsChanged(0, topInset, 0, bottomInset);
        } else if (getChildCount() > 0) {
            setVerticalPadding(getChildAt(0), topInset, bottomInset);
        }
    }
}
