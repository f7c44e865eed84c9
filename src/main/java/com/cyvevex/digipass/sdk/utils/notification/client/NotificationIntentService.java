/*
 * Receives push data messages from Firebase Cloud Messaging and turns each one into either a
 * direct activity launch or a posted system notification for the host app. onMessageReceived takes
 * the known keys out of the message data, builds a NotificationPayload from them, and passes it to
 * showMessage together with every remaining key as custom attributes. showMessage builds a view
 * intent that carries the payload, the custom attributes and a foreground flag, and
 * NotificationSDKClient later reads these back from the receiving activity's intent. The mime
 * type, icons, colour and channel texts all come from the NotificationSettings singleton.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationPayload;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationSettings;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;

public class NotificationIntentService extends FirebaseMessagingService {

	public static final String TAG = NotificationIntentService.class.getName();

	/**
	 * These keys are read from the message data map, and any key left over after they are taken
	 * becomes a custom attribute.
	 */
	public final static String TAG_IDENTIFIER  = "notificationId";
	public final static String TAG_TITLE       = "title";
	public final static String TAG_SUBJECT     = "subject";
	public final static String TAG_CONTENT     = "vascoPayload";
	public final static String TAG_HEADS_UP    = "headsUp";

	/**
	 * Checks if the app is in the foreground.
	 *
	 * @return true if the app is in foreground, otherwise false.
	 */
	private boolean isAppInForeground() {
		// Fills the info object with this process's own state, and both foreground and visible
		// importance count as being in the foreground.
		ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(appProcessInfo);
		return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
	}

	/**
	 * Returns the value stored under a key and removes the key from the map.
	 *
	 * @param map the map to read from
	 * @param key the key to take
	 * @return the value of the key, or null if absent
	 */
	private String takeValue(final Map<String, String> map, final String key) {
		String value = map.get(key);
		// Removing the key leaves only unrecognised keys in the map, and onMessageReceived passes
		// that map on as custom attributes.
		map.remove(key);
		return value;
	}

	private int generateNotificationId(){

		// Keeps the low 32 bits of the UUID's most significant 64 bits, so the id can be any int,
		// negative ones included, and it is only probably unique.
		return (int) UUID.randomUUID().getMostSignificantBits();
	}

	private void showMessage(final Context context, final NotificationPayload notificationPayload) {

		try {
			// Get mimeType
			String mimeType = NotificationSettings.getInstance(context).getMimeType();
			// construct intent
			Intent intent = new Intent();
			// The mime type from settings, together with ACTION_VIEW and the app's own package,
			// decides which of the app's activities this intent resolves to.
			intent.setType(mimeType);
			intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD", notificationPayload.getPayload());
			intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES", (HashMap<String,String>)notificationPayload.getCustomAttributes());
			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage(context.getPackageName());
			// The app starts the activity directly only when the setting is enabled and the
			// process is foreground or visible; otherwise it posts a notification and the activity
			// opens when the user taps it.
			if (NotificationSettings.getInstance(context).isForegroundNotificationEnabled() && isAppInForeground()) {
				// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a service,
				// which has no activity task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NotificationSDKClient.isForegroundNotification reads this flag back, and it
				// defaults to false when the extra is absent.
				intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", true);
				startActivity(intent);
			} else {
				intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
				Notification notification = buildNotification(intent, context, notificationPayload);
				postNotification(context, notificationPayload.getNotificationId(), notification);
			}
		} catch (NotificationSDKClientException notificationSDKClientException) {
			// Errors from the settings or from building the notification are only logged, and the
			// message is then dropped without being shown.
			Log.w(TAG, "NotificationSDKClientException caught with error code:" + notificationSDKClientException.getErrorCode());
			if (notificationSDKClientException.getErrorCode() == NotificationSDKClientErrorCodes.INTERNAL_ERROR) {
				Throwable cause = notificationSDKClientException.getCause();
				if (cause != null) {
					Log.w(TAG, cause.getMessage());
				}
			}
		}
	}

	private int getSmallIcon(final Context context) throws NotificationSDKClientException {
		// A value of 0 means no custom icon is set, so the default small icon is used instead.
		int iconId = NotificationSettings.getInstance(context).getCustomSmallIcon();
		if (iconId != 0) {
			return iconId;
		}
		return NotificationSettings.getInstance(context).getDefaultSmallIcon();
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(final Context context, final String channelId, int importance) throws NotificationSDKClientException {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// The channel with this id already exists
		if (notificationManager.getNotificationChannel(channelId) != null) {
			return;
		}
		String channelName = NotificationSettings.getInstance(context).getChannelName();

		NotificationChannel channel = new NotificationChannel(channelId, channelName ,importance);
		channel.setDescription(NotificationSettings.getInstance(context).getChannelDescription());
		channel.enableVibration(true);
		notificationManager.createNotificationChannel(channel);
	}

	private Notification buildNotification(final Intent intent, final Context context, final NotificationPayload notificationPayload) throws NotificationSDKClientException {

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = notificationPayload.getChannelId();
			// Each base channel id gets a high-importance companion, for example "alerts" and
			// "alerts.high"; both are created, and heads-up messages go to the high one.
			String highChannelId = channelId + ".high";
			createChannel(context, notificationPayload.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
			createChannel(context, highChannelId, NotificationManager.IMPORTANCE_HIGH);
			if (!notificationPayload.isHeadsUp()) {
				channelId = notificationPayload.getChannelId();
			} else {
				channelId = highChannelId;
			}
			builder = new NotificationCompat.Builder(context, channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}


		// A value of -1 equals Notification.DEFAULT_ALL, which turns on default sound, vibration
		// and lights; this and setPriority take effect only below Android 8, where channels do not
		// yet decide these.
		builder.setDefaults(-1);
		if (notificationPayload.isHeadsUp()) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		} else {
			builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		}
		// The content is set both as the collapsed text line and as big text, so long content is
		// shown in full when the notification is expanded.
		builder.setSmallIcon(getSmallIcon(context))
				.setContentTitle(notificationPayload.getTitle())
				.setSound(defaultSoundUri)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationPayload.getContent()))
				.setContentText(notificationPayload.getContent())
				.setColor(NotificationSettings.getInstance(context).getColor())
				.setAutoCancel(true);

		// Use one notification id per notification.
		int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The notification id serves as the request code, so each notification gets its own
		// PendingIntent, and with FLAG_UPDATE_CURRENT a repeated id replaces the earlier extras;
		// from Android 12 a mutability flag such as FLAG_IMMUTABLE is required.
		builder.setContentIntent(PendingIntent.getActivity(context, notificationPayload.getNotificationId(), intent, pendingIntentFlag));

		return builder.build();
	}

	private void postNotification(Context context, int notificationId, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed tag and the notification id together identify the notification, so a new
		// message with the same id replaces the one already shown.
		notificationManager.notify("com.cyvevex.digipass.sdk.utils.notification.client", notificationId, notification);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Fetch data from remote message
		Map<String, String> data = remoteMessage.getData();
		String sId = takeValue(data, TAG_IDENTIFIER);
		String sTitle = takeValue(data, TAG_TITLE);
		String sSubject = takeValue(data, TAG_SUBJECT);
		String sContent = takeValue(data, TAG_CONTENT);
		String sHeadsUp = takeValue(data, TAG_HEADS_UP);
		int id;
		// Only the exact string "1" turns on heads-up; any other value, or no value at all, gives
		// a normal notification.
		boolean isHeadsUp = "1".equals(sHeadsUp);
		// A missing or empty id, or an id of -1, is replaced by a random one; a non-numeric id
		// makes Integer.parseInt throw NumberFormatException, which this method does not catch.
		if (NotificationUtils.isNullOrEmpty(sId)) {
			id = generateNotificationId();
		} else {
			id = Integer.parseInt(sId);
			if (id == -1) {
				id = generateNotificationId();
			}
		}
		// Check if all notification values are provided
		if (sTitle != null && sSubject != null && sContent != null) {
			final NotificationPayload notificationPayload = new NotificationPayload(id, sTitle, sSubject, sContent, getPackageName(), isHeadsUp,
					new HashMap<>(data));
			showMessage(getBaseContext(), notificationPayload);
		}
	}
}
