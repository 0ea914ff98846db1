package com.brisalio.autour;

import android.app.Application;

import com.brisalio.util.Preferences;

/**
 * The application object: it answers Autour.getAndroidApplication() and owns the process-wide
 * services.
 */
public class AutourApp extends Application {
    private static AutourApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Preferences.context = this;
    }

    static AutourApp get() {
        return instance;
    }
}
