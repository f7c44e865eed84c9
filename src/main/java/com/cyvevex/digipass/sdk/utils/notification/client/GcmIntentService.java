/*
 * Turns each incoming GCM data message that carries title, subject and payload extras into a
 * system notification. Tapping it opens an ACTION_VIEW intent limited to this app's package, typed
 * with the MIME type from NotificationConfig, and carrying the payload for
 * NotificationSDKClient.parseVASCONotification to read. Errors are logged, not rethrown.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;

import java.util.UUID;

public class GcmIntentService extends IntentService {

	// Debug purpose
	public static final String TAG = GcmIntentService.class.getName();

	/**
	 * The tag for the notification payload part in the GCM push message.
	 */
	public static final String TAG_TITLE = "title";

	/**
	 * The tag for the notification payload part in the GCM push message.
	 */
	public static final String TAG_SUBJECT = "subject";

	/**
	 * The tag for the notification payload part in the GCM push message.
	 */
	public static final String TAG_CONTENT = "vascoPayload";

	/**
	 * Real constructor.
	 */
	public GcmIntentService() {
		super(GcmIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Initialize the GCM client
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			// Get the message type
			String messageType = gcm.getMessageType(intent);

			// Other message types are ignored. A null type throws here and is caught by the outer
			// handler.
			if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

				// Fetch information from the notification payload
				String stringTitle = intent.getExtras().getString(TAG_TITLE);
				String stringSubject = intent.getExtras().getString(TAG_SUBJECT);
				String stringContent = intent.getExtras().getString(TAG_CONTENT);

				// All three extras are required; a message missing any of them is dropped without
				// a notification.
				if (stringTitle != null && stringSubject != null && stringContent != null) {

					try {

						// Create the notification
						Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						// Throws PROPERTIES_FILE_ERROR when the properties asset is missing or
						// invalid, which the inner catch logs.
						String intentType = NotificationConfig.getInstance(this).getMimeType();
						// The high UUID bits, truncated to int, serve as both notification id and
						// PendingIntent request code, so each message gets its own notification
						// instead of replacing the last.
						int msgId = (int) UUID.randomUUID().getMostSignificantBits();

						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(stringTitle);
						// The Lollipop icon is used only when one was configured, meaning its
						// resource id is nonzero; otherwise the mandatory default icon is used.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && NotificationConfig.getInstance(this).getLollipopIconResId() != 0) {
							notificationBuilder.setSmallIcon(NotificationConfig.getInstance(this).getLollipopIconResId());
						} else {
							notificationBuilder.setSmallIcon(NotificationConfig.getInstance(this).getIconResId());
						}

						// If no background colour is configured, the colour stays at its default
						// of 0.
						notificationBuilder.setSound(alarmSound).setStyle(new NotificationCompat.BigTextStyle().bigText(stringSubject)).setContentText(stringSubject)
								.setColor(NotificationConfig.getInstance(this).getLollipopBackgroundColor()).setAutoCancel(true);

						Intent intentNotificationSDKClient = new Intent();
						intentNotificationSDKClient.setType(intentType);
						// This key must match the one parseVASCONotification reads, or tapped
						// notifications fail with NOTIFICATION_INVALID.
						intentNotificationSDKClient.putExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD", stringContent);
						intentNotificationSDKClient.setAction(Intent.ACTION_VIEW);
						intentNotificationSDKClient.setPackage(getPackageName());

						PendingIntent contentIntent = PendingIntent.getActivity(this, msgId, intentNotificationSDKClient, PendingIntent.FLAG_UPDATE_CURRENT);
						notificationBuilder.setContentIntent(contentIntent);

						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(msgId, notificationBuilder.build());
					} catch (NotificationSDKClientException e) {
						Log.w(TAG, "NotificationSDKClientException catched with error code:" + e.getErrorCode());
						// Only INTERNAL_ERROR carries a cause; configuration errors are built
						// without one.
						if (e.getErrorCode() == NotificationSDKClientErrorCodes.INTERNAL_ERROR) {
							Throwable cause = e.getCause();
							if (cause != null) {
								Log.w(TAG, cause.getMessage());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception catched:" + e.getMessage());
		} finally {
			// Runs in finally, so it happens whether processing succeeded or threw.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
