package com.cyvevex.digipass.sdk.utils.notification.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages (action com.google.android.c2dm.intent.RECEIVE, declared in the manifest) and hands them to
 * GcmIntentService, holding a wake lock until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component sends the intent to GcmIntentService in this app, whatever target
		// it carried.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports the broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
