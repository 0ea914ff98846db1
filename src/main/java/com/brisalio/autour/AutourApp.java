package com.brisalio.autour;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Preferences;

import java.util.Locale;

/**
 * The application object: it answers Autour.getAndroidApplication() and owns the process-wide
 * services.
 */
public class AutourApp extends Application {
    private static AutourApp instance;
    private static TourDownloader tourDownloader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Preferences.context = this;
        Datastore.open(this);
        tourDownloader = new TourDownloader();
        applyLanguage(getResources());
    }

    static AutourApp get() {
        return instance;
    }

    public static TourDownloader getTourDownloader() {
        return tourDownloader;
    }

    /** Replaces the downloader with one built for the content now active. */
    static void resetTourDownloader() {
        final TourDownloader downloader = new TourDownloader();
        tourDownloader = downloader;
        new Thread("prime") {
            @Override
            public void run() {
                downloader.prime();
            }
        }.start();
    }

    /** Shows the resources in the content language, once one is chosen. */
    static void applyLanguage(Resources res) {
        String language = Datastore.get_language();
        if (language == null)
            return;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
