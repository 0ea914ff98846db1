package com.brisalio.autour;

import android.app.Activity;

/**
 * Base of every screen. It keeps track of the activity in front.
 */
public class AutourActivityBase extends Activity {
    private static AutourActivityBase front;

    /** The resumed screen, or null while none is. */
    static AutourActivityBase getFrontActivity() {
        return front;
    }

    @Override
    protected void onResume() {
        super.onResume();
        front = this;
    }

    @Override
    protected void onPause() {
        if (front == this)
            front = null;
        super.onPause();
    }
}
