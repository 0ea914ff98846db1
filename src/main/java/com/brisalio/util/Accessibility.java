package com.brisalio.util;

import android.view.View;

/**
 * Spoken announcements for screen-reader users. The platform drops them while accessibility is
 * off.
 */
public class Accessibility {
    /** How long a deferred announcement waits, so the new window's own announcement goes first. */
    private static final long DEFER_MS = 1000;

    public static void makeAnnouncement(View view, CharSequence text) {
        if (view != null && text != null) {
            view.announceForAccessibility(text);
        }
    }

    /** Announces the text shortly, for use when a window gains focus. */
    public static void deferAnnouncement(final View view, final CharSequence text) {
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    makeAnnouncement(view, text);
                }
            }, DEFER_MS);
        }
    }
}
