package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM client of Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging), which is not
 * served in any package registry. Only the members the project calls. register() keeps one registration id per set of
 * sender ids in the app's own preferences instead of asking Google's servers; getMessageType() reads a received intent.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Returns the registration id of this app for the sender ids, made on the first call and kept. */
	public String register(String... senderIds) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
		String key = "registrationId." + String.join(",", senderIds);
		String registrationId = preferences.getString(key, null);
		// Never throws the declared IOException, unlike the real client, which throws when the
		// service can't be reached.
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			preferences.edit().putString(key, registrationId).apply();
		}
		return registrationId;
	}

	/** Returns null for an intent that is not a GCM message, else its message_type extra or MESSAGE_TYPE_MESSAGE. */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
