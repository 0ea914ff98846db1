package com.brisalio.acoustiguidemobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Throwables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.Services;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry activity. It registers for GCM push when a sender id is configured, and while resumed it
 * turns in-app alert broadcasts into InAppAlertActivity.
 */
public class MainActivity extends AutourActivityBase
{
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Static, so the Play Services error dialog appears at most once per process rather than on
     * every recreation.
     */
    private static boolean didDeviceGooglePlayServiceChecked = false;
    private BroadcastReceiver inAppAlertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a sender id, push setup is skipped entirely and the flag stays false.
        if (Autour.getConfig().getGCMSenderId() != null)
        {
            // Check the device if it supports google play service (APK)
            if (checkPlayServices())
            {
                String regid = getRegistrationId(getApplicationContext()); // Check if the registration id exist in the shared preference

                // An empty id means either never registered or registered under another app
                // version. Both cases register again.
                if (regid.isEmpty())
                {
                    registerInBackground(); // Device is not yet registered in google GCM
                }
            }
            else
            {
                Debug.print("No valid Google Play Services APK found.");
            }

            // flag that device google play service already checked only one time time.
            didDeviceGooglePlayServiceChecked = true;
        }
    }

    @Override
    protected void onResume()
    {
        // The receiver exists only while resumed, so alerts arriving in the background are not
        // shown until the next resume. It is removed in onPause.
        registerReceiver(inAppAlertReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Debug.print("Received alert broadcast: " + intent);
                startActivity(new Intent(MainActivity.this, InAppAlertActivity.class).putExtras(intent.getExtras()));
                // Removing the sticky broadcast keeps the same alert from being delivered again
                // when the receiver is next registered.
                removeStickyBroadcast(intent);
            }
        }, new IntentFilter(InAppAlertActivity.ACTION));
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        if(inAppAlertReceiver != null)
        {
            unregisterReceiver(inAppAlertReceiver);
            inAppAlertReceiver = null;
        }
        super.onPause();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * does not, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        Debug.print("check if Google Play service available");

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            // A recoverable error shows the install or enable dialog only on the first check of
            // the process. Either way the method returns false and registration is skipped.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                // Device in range of supported and google play service.(Show dialog to install google play service APK)
                if (!didDeviceGooglePlayServiceChecked)
                {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
                }
            }
            else
            {
                // Device not supported
                Debug.print("This device is not supported.");

            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration id for application on GCM service, if there
     * is one. If result is empty, the app needs to register.
     *
     * @return registration id, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            Debug.print("Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Debug.print("App version changed.");
            return "";
        }

        Debug.print("Registration Id already exist: " + registrationId);
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context)
    {
        Debug.print("Class Name:" + Autour.getConfig().getSiteIdentifier());

        // Registration data is stored under the site identifier, so each site keeps its own id and
        // version.
        return getSharedPreferences(Autour.getConfig().getSiteIdentifier(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registration and the backend upload run off the main thread. The returned message is not
     * used.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this.getApplicationContext());
                    String regid = gcm.register(Autour.getConfig().getGCMSenderId());
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the backend server over the network
                    MainActivity.this.sendRegistrationIdToBackend(regid);
                    Debug.print(msg);
                }
                catch (IOException ex)
                {
                    // On failure nothing is stored, so the next onCreate tries to register again.
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the id and device id for the active site. The id is persisted locally only if the PUT
     * returns without throwing.
     */
    private void sendRegistrationIdToBackend(String regId)
    {
        boolean success = false;
        try
        {
            JSONObject body = new JSONObject().put("platform","android/release")
                .put("name", Platform.getDeviceID());
            String url = Hosts.backend("https://backend.example/api/3.0/a/%s/n/d/%s");
            Services.put(body,url,Datastore.get_active_site().uid,regId);
            success = true;
        }
        catch (JSONException e)
        {
            // JSON errors are rethrown unchecked. Runtime failures are only logged, leaving
            // success false.
            throw Throwables.propagate(e);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (success)
                // Persist the regID - no need to register again.
                storeRegistrationId(getApplicationContext(), regId);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Debug.print("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // The version is saved with the id so getRegistrationId can detect an app update.
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, which is acceptable because this runs on the background
        // thread.
        editor.commit();
    }
}
