package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.loader.AGMLoaderMediator;

/**
 * This app's settings for the framework, returned by Autour.getConfig().
 */
public class AutourConfig {
    /** The content server used unless the "server" setting points elsewhere. */
    public static final String DEFAULT_SERVER = "https://content.vendor.example";

    public String getGCMSenderId() {
        return "104729301822";
    }

    /** Names the preferences file that keeps this site's push registration. */
    public String getSiteIdentifier() {
        return "acoustiguide";
    }

    /** Splash images, by preference; the last one also sizes the loader dialogs. */
    public int[] getSplashResources() {
        return new int[] { R.drawable.background };
    }

    /** The content server's address: the "server" setting of the "autour" preferences. */
    public String getServer() {
        return getServer(DEFAULT_SERVER);
    }

    /** The server setting, or the given server when it is not set. */
    public String getServer(String defaultServer) {
        return Autour.getAndroidApplication().getSharedPreferences("autour", Context.MODE_PRIVATE).getString("server", defaultServer);
    }

    public LoaderMediator createLoaderMediator() {
        return new AGMLoaderMediator();
    }

    /** The content is on the device: read the app's settings from it and open the home screen. */
    public void onContentReady(Activity launcher) {
        AMConfig.loadAppConfigFile();
        AutourApp.resetTourDownloader();
        DynamicAppUpdate.startUpdateTask();
        launcher.startActivity(new Intent(launcher, HomeActivity.class));
    }
}
