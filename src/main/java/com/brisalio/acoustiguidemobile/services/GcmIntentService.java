package com.brisalio.acoustiguidemobile.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.receivers.GcmBroadcastReceiver;
import com.brisalio.autour.Autour;
import com.brisalio.util.Debug;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@link android.content.BroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Demo";
    
    /**
     * Notification id counter shared by every instance. Each notification gets a new id, so a new
     * one never replaces an earlier one. The counter resets to 0 when the process restarts.
     */
    private static int id = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only plain downstream messages with at least one extra post a notification. Other
        // message types skip this and only release the wake lock below.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Post notification of received message.
            sendNotification(this, intent);
            Log.i(TAG, "Received: " + extras.toString());
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(Context context, Intent intent) {
    	Debug.print("notification extras: " + intent.getExtras());

    	NotificationCompat.Builder notificationBuilder =
    	        new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(this.getResources().getString(R.string.APPLICATION_TITLE)) 
    	        .setContentText(intent.getStringExtra("alert"));
    	
    	Intent resultIntent = new Intent(context, Autour.class);
    	
    	// Request code 0 and an identical intent on every call make the system return the same
    	// PendingIntent, so every notification opens Autour the same way.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
    	notificationBuilder.setContentIntent(contentIntent);
    	
    	
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification gets its own id.
        mNotificationManager.notify(id++, notificationBuilder.build());
        
		if (Autour.getAndroidApplication() != null) {
			InAppAlerts.popAlert(context);
		}
    }
}
