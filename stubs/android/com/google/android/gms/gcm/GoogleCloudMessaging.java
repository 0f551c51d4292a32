/*
 * Stand-in for Google Cloud Messaging (a push service, not served here). It hands out a
 * registration id for this install and reads a message's type from the intent it came in.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** One id per install and sender, kept until the app's data is cleared. */
    public String register(String... senderIds) {
        SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String key = "registration_id_" + String.join(",", senderIds);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = "APA91" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /** The type a GCM intent carries in "message_type"; a message when it names none. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
