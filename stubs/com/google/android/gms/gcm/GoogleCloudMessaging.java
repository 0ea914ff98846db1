/*
 * A stand-in for the push messaging client, which no registry serves. Registering issues a
 * registration id for this app install and sender list, kept in SharedPreferences so it stays
 * the same across runs; no message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Returns the registration id for these senders, issuing one on first use.
     *
     * @throws IOException when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("No sender id");
        for (String id : senderIds)
            if (TextUtils.isEmpty(id))
                throw new IOException("No sender id");
        String key = "regid." + TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences("push-stand-in", Context.MODE_PRIVATE);
            String regId = prefs.getString(key, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString();
                prefs.edit().putString(key, regId).commit();
            }
            return regId;
        }
    }

    /** The message's type: its "message_type" extra, a plain message when absent. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
