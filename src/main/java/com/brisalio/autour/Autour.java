package com.brisalio.autour;

import android.content.Context;
import android.os.Bundle;

/**
 * The launcher. It stays at the root of the task, under the home screen.
 */
public class Autour extends SplashActivity {
    private static final AutourConfig config = new AutourConfig();
    private static Autour instance;

    public static Context getAndroidApplication() {
        return AutourApp.get();
    }

    public static AutourConfig getConfig() {
        return config;
    }

    public static Autour getActivityContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
