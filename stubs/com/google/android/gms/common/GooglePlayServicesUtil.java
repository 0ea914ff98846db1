/*
 * A stand-in for the push services' availability check, which no registry serves. The push
 * service here is the stand-in GoogleCloudMessaging, which is always present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the error: install, update or enable the services. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog telling what is wrong. There is no store to send the user to, so requestCode is
     * unused and the dialog only closes.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        if (errorCode == ConnectionResult.SERVICE_MISSING)
            message = "Push services are not installed.";
        else if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            message = "Push services need an update.";
        else if (errorCode == ConnectionResult.SERVICE_DISABLED)
            message = "Push services are disabled.";
        else
            message = "Push services are unavailable (error " + errorCode + ").";
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
