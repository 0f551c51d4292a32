/*
 * Handles intents forwarded by PushBroadcastReceiver on the IntentService worker thread. Intents
 * flagged push_notification wait until ApplicationEntryActivity.mApplicationLoaded is true, are
 * turned into a MessageListItem, optionally get an action resolved through ApiBuilder, and are
 * stored as JSON in the "push_notifications" preferences. The wake lock is released after every
 * intent, pushed or not.
 */
package com.ralranex.fuelfinder_lib.network;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSaveIntentService extends IntentService {
	private String mPackage;
	
	public PushSaveIntentService() {
		super("PushSaveIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getAction sends this package with the action lookup.
		mPackage = intent.getPackage();
		boolean push = intent.getBooleanExtra("push_notification", false);
		Logg.e("contents of intent: " + intent.getExtras());
		if(push){
			checkAndProcess(intent);
		}
		// Release the wake lock that PushBroadcastReceiver took for this intent.
		PushBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void checkAndProcess(Intent intent){
		// Polls every 150 ms with no upper bound; an interrupt is printed and polling goes on.
		while(!ApplicationEntryActivity.mApplicationLoaded){
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// mApplicationLoaded is true and, therefore, application is loaded.
		processPush(intent);
	}
	
	/**
	 * Missing extras keep their defaults, so an intent without UNIQUE_ID is saved under the key
	 * "-1". Missing or non-JSON data takes the JSONException path and is still saved, with a null
	 * action.
	 */
	private void processPush(Intent intent) {
		int id = -1;
		String title = null;
		Bundle extras = null;
		String message = null;
		String readableMessage = null;
		if(intent.hasExtra("UNIQUE_ID"))
			id = intent.getIntExtra("UNIQUE_ID", -1);
		if(intent.hasExtra("message2"))
			extras = intent.getBundleExtra("message2");
		if(intent.hasExtra("title"))
			title = intent.getStringExtra("title");
		if(intent.hasExtra("readable_message"))
			readableMessage = intent.getStringExtra("readable_message");

		Logg.e("processPush intent contents --> time: "+id 
				+ ", extras: " + extras
				+ ", title: " + title 
				+ ", readableMessage: " + readableMessage);
		int action = 0;
		
		 if(extras != null && extras.containsKey("data")) {
            message = extras.get("data").toString();
		 }
		
		MessageListItem msg = new MessageListItem();
		msg.setMsg(readableMessage);
		msg.setTitle(title);
		
		try {
			// Absent data parses as "{}", giving action 0 and no lookup, while data {"action":3}
			// triggers getAction(3, id, msg) before the save.
			JSONObject extraData = new JSONObject(message != null ? message : "{}");
			if(extraData.has("action"))
                action = extraData.getInt("action");
			if (action != 0) {  // 0 means no action
				getAction(action, (long)id, msg);
			}
			
			// save push in shared preferences
			savePushNotification(String.valueOf(id), msg); // record there.
			
		} catch (JSONException e) {
			e.printStackTrace();
			msg.setAction(null);
			savePushNotification(String.valueOf(id), msg); // record there.
		}

	}




	
	/**
	 * Points ApiBuilder at the push-service base only for the lookup, then restores the base read
	 * beforehand; the returned string becomes the message's action.
	 */
	private void getAction(int action, Long timeStampID, MessageListItem msg) {
		String url = "https://cms.pushhost.example/api/v1/";
		String pushActions = String.valueOf(action);

		ApiBuilder api = ApiBuilder.getInstance();
		String serverUrl = ApiBuilder.getServerUrl();
		api.setServerUrl(url);
		Logg.e("PACKAGE: "+mPackage);
		String intentAction = api.getAction(pushActions, mPackage);
		ApiBuilder.setServerUrl(serverUrl);
		Logg.e("HEY intent action: "+intentAction);
		msg.setAction(intentAction);
	}

	/**
	 * Saves the push notification to the push notification list in the
	 * shared preferences, keyed by its unique id.
	 */
	public void savePushNotification(String unique_id, MessageListItem msg) {
		SharedPreferences settings = getSharedPreferences("push_notifications",
				MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		String notification = msg.writeJSONstring();
		prefEditor.putString(unique_id, notification);
		// commit writes synchronously, and a later push with the same id overwrites this entry.
		prefEditor.commit();

	}

}
