package com.brisalio.autour;

import android.app.Activity;
import android.os.Bundle;

import com.brisalio.autour.db.Datastore;
import com.flurry.android.FlurryAgent;

/**
 * Base of every screen. It shows the screen in the content language, keeps track of the
 * activity in front, and holds an analytics session while the screen is started.
 */
public class AutourActivityBase extends Activity {
    private static AutourActivityBase front;

    /** The resumed screen, or null while none is. */
    static AutourActivityBase getFrontActivity() {
        return front;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AutourApp.applyLanguage(getResources());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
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

    /** Makes code the content language and shows text in it from now on. */
    public void setLanguage(String code) {
        Datastore.set_language(code);
        AutourApp.applyLanguage(getResources());
        AutourApp.applyLanguage(getApplicationContext().getResources());
    }
}
