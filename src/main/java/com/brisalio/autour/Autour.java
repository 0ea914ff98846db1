package com.brisalio.autour;

import android.content.Context;
import android.os.Bundle;

import com.brisalio.util.FileCache;

/**
 * The launcher: it shows the splash while its loader brings the content onto the device, then
 * opens the home screen and stays at the root of the task beneath it. Started again with
 * RESTART_APP (and CLEAR_TOP), it loads afresh, in the language chosen meanwhile.
 */
public class Autour extends SplashActivity {
    private static final AutourConfig config = new AutourConfig();
    private static Autour instance;

    private LoaderMediator loader;
    private boolean loading;
    private boolean contentReady;

    public static Context getAndroidApplication() {
        return AutourApp.get();
    }

    public static AutourConfig getConfig() {
        return config;
    }

    /** The cache of files downloaded from the web, such as featured apps' icons. */
    public static FileCache getFileCache() {
        return FileCache.get(getAndroidApplication());
    }

    public static Autour getActivityContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        loader = config.createLoaderMediator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contentReady) {
            // Back from the home screen: the app closes.
            finish();
        } else if (!loading) {
            loading = true;
            loader.start(this);
        } else {
            loader.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (!contentReady)
            loader.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    void onContentReady() {
        contentReady = true;
        config.onContentReady(this);
    }
}
