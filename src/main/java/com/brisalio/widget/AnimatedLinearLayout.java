package com.brisalio.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.util.Animations;

/**
 * A LinearLayout whose children can appear and disappear with an animation.
 */
public class AnimatedLinearLayout extends LinearLayout {
    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Animates the layout changes that follow. */
    public void shouldAnimate() {
        if (getLayoutTransition() == null)
            setLayoutTransition(new LayoutTransition());
    }

    /** Fades the child out, then takes it out of the layout. */
    public void animateHide(View child) {
        Animations.fadeOut(300, View.GONE).start(child);
    }
}
