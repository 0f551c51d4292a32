/*
 * Handles Google Cloud Messaging intents on a worker thread and, for ordinary messages, shows a
 * tray notification. onHandleIntent logs the extras and passes only MESSAGE_TYPE_MESSAGE intents
 * to sendNotification, then releases the receiver's wake lock. sendNotification reads the "data"
 * JSON for a title and an action and, when push is enabled, sends an ordered broadcast inside the
 * package. It then builds a PendingIntent keyed by the current second and posts the notification
 * if push is enabled. Both the push and sound switches are read from the SETTINGS_KEY preferences
 * file.
 */
package com.ralranex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    private static final String TAG       = "---GCM---";
    public static final  String MESSAGE_ITEM_TO_SAVE = "message_item_to_save";
    private static final String PUSH_ENABLED         = "push_enabled";
    /**
     * The push and sound flags both default to false, so nothing is broadcast or shown until
     * something writes true.
     */
    private static final String SETTINGS_KEY         = "gffus";
    private static final String SOUND_ENABLED        = "sound_enabled";
    public  static final String ACTION               = "com.ralranex.push.GcmIntentService";
    public  static final String READABLE_MESSAGE     = "readable_message";
    /** New Push notification received **/
    public static final String PUSH_NOTIFICATION  = "push_notification";
    public static final String PUSH_NOTIFICATIONS = "push_notifications";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final String ID = "id";

    public static final String TITLE = "title";
    /**
     * Under this key the intents carry the whole extras Bundle. The readable text travels under
     * READABLE_MESSAGE.
     */
    public static final String MESSAGE = "message2";

    /**
     * Overwritten on each intent with the registration_id extra, which is null when that extra is
     * absent.
     */
    public String registrationId = "";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    NotificationCompat.Builder builder;
    /**
     * The NotificationManager to setup the notifications in the tray
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        for (String key: extras.keySet())
            Log.e("GcmIntentService", "receive message key: " + key + ", " + extras.get(key));

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling. Send errors and deleted-message notices are dropped, so
        // only regular messages produce a notification.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
            }
        }

        // completeWakefulIntent runs for every intent, including ignored ones, so the wake lock
        // taken when the work began is always released.
        registrationId = intent.getStringExtra("registration_id");
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras) {
        for (String key: extras.keySet())
            Log.e("GcmIntentService", "sendNotification message key: " + key + " : " + extras.get(key));

        // A missing "data" extra leaves data null, which skips the JSON branch, so title stays
        // null.
        String data = (extras.containsKey("data")) ? extras.get("data").toString() : null;
        Log.e("GcmIntentService", "receive message from GCM: " + data);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
        // The id is the time in whole seconds, for example 5,432,109 ms gives 5,432. It is used as
        // the notification id, the PendingIntent request code and UNIQUE_ID, so a second message
        // within the same second replaces the first notification.
        long id = System.currentTimeMillis()/1000L;
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra(MESSAGE, extras);
        launchIntent.putExtra(ID, id);
        String message = (extras.containsKey("message")) ?extras.get("message").toString():null;
        Log.e("GcmIntentService", "receive message from GCM, message: " + message);
        String title = null;
        if(data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                title = (jsonObject.has("title")) ? jsonObject.getString("title") : null;
                // The ordered broadcast is limited to this package and is sent before the
                // notification is built. UNIQUE_ID is an int here but a long on the launch intent.
                if (isPushEnabled()) {
                    Log.e("GcmIntentService", "receive... push is enabled");
                    Intent intent = new Intent();
                    intent.setAction("com.ralranex.push.intent.RECEIVE");
                    intent.setPackage(getPackageName());
                    intent.putExtra(GcmIntentService.PUSH_NOTIFICATION, true);
                    intent.putExtra(UNIQUE_ID, (int) id);
                    intent.putExtra(MESSAGE, extras);
                    intent.putExtra(READABLE_MESSAGE, message);
                    intent.putExtra(TITLE, title);
                    sendOrderedBroadcast(intent, null);
                }

                // A missing action counts as 0. Action 0 replaces launchIntent with an empty
                // Intent that has new-task and clear-task flags, which drops the launch target and
                // the MESSAGE and ID extras added earlier.
                int action = (jsonObject.has("action")) ? jsonObject.getInt("action") : 0;
                Integer id2 = (jsonObject.has("id")) ? jsonObject.getInt("id") : null;
                if (action == 0) {
                    launchIntent = new Intent();
                    launchIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } catch (JSONException e) {
                // On a parse failure, any title read and any broadcast sent before the failing
                // field remain in effect, and launchIntent keeps the state it had reached.
                e.printStackTrace();
            }
        }

        launchIntent.putExtra(UNIQUE_ID, id);
        // On the launch intent READABLE_MESSAGE carries the title, whereas the broadcast puts the
        // message text under it.
        launchIntent.putExtra(READABLE_MESSAGE, title);

        // Using the seconds value as the request code keeps PendingIntents from different seconds
        // apart; flags 0 means no extra PendingIntent behaviour.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                (int) id,
                launchIntent,
                0);
        // Sound is added only when both push and sound are enabled. The title or message may be
        // null when those fields were missing.
        if (isPushEnabled()) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message);
            mBuilder.setContentIntent(contentIntent);
            if (isSoundEnabled()) mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            mNotificationManager.notify((int) id, mBuilder.build());
        }
    }

    /**
     * The preference is read fresh on each call, so a change takes effect for the next message.
     */
    private boolean isPushEnabled() {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(PUSH_ENABLED, false);
    }

    private boolean isSoundEnabled() {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(SOUND_ENABLED, false);
    }
}
