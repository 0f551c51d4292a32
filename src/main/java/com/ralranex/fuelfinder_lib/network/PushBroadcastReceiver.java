/*
 * Forwards every broadcast it receives to PushSaveIntentService in the same package, starting the
 * service under a wake lock that the service releases once it has handled the intent.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushBroadcastReceiver extends WakefulBroadcastReceiver {
	
	static final String TAG = "GCM Demo";
	private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Only the target component is replaced, so the action and extras reach the service
        // unchanged.
        ComponentName comp = new ComponentName(context.getPackageName(), PushSaveIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
