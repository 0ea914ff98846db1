package com.brisalio.component;

import android.view.animation.Animation;

/**
 * An AnimationListener to override in part; it runs an optional action when the animation ends.
 */
public class AnimationListenerBase implements Animation.AnimationListener {
    private final Runnable onEnd;

    /** onEnd may be null. */
    public AnimationListenerBase(Runnable onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (onEnd != null) {
            onEnd.run();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
