package com.cyvevex.digipass.sdk.utils.notification.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.IOException;

/**
 * Class NotificationSDKClient. The Notification SDKClient class.
 */
public class NotificationSDKClient {

	/**
	 * The version.
	 */
	public static final String VERSION = "4.12.2";

	/**
	 * Register to Google Cloud Messaging.
	 * 
	 * @param context
	 *            The context.
	 * @param senderId
	 *            The Sender ID.
	 * @return The GCM Registration ID.
	 * @throws NotificationSDKClientException
	 *             If an error occurred.
	 */
	private static String registerWithGcm(Context context, String senderId) throws NotificationSDKClientException {

		// Initialisation
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info means no active network, reported as NETWORK_NOT_AVAILABLE before
		// any GCM call.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (!isConnected) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		GoogleCloudMessaging gcm = null;
		String registrationId = null;

		try {
			gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = gcm.register(senderId);
		} catch (IOException e) {
			// The GCM library signals an unreachable service only through the message text, so it
			// is matched as a substring; a null message would throw here and surface as
			// INTERNAL_ERROR in the caller.
			if (e.getMessage().contains("SERVICE_NOT_AVAILABLE")) {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NETWORK_NOT_AVAILABLE);
			} else {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, e);
			}
		}
		return registrationId;
	}

	/**
	 * Register to the notification service and get the encoded notification identifier.
	 * 
	 * @param context
	 *            The context.
	 * @param projectNumber
	 *            The Sender ID.
	 * @return The encoded notification identifier.
	 * @throws NotificationSDKClientException
	 *             If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
	 */
	public static String registerNotificationService(Context context, String projectNumber) throws NotificationSDKClientException {

		// Checks run cheapest first: arguments, then configuration, then Play services, then the
		// network-bound registration.
		try {

			// Parameters validation
			if (context == null) {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.CONTEXT_NULL);
			}
			if (UtilitiesSDK.isNullOrEmpty(projectNumber)) {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROJECT_NUMBER_NULL_OR_EMPTY);
			}

			// Mandatory configuration file must be present and valid
			if (!NotificationConfig.isConfigured(context)) {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
			}

			// Mandatory library must be present on device
			boolean googlePlayServicesAvailable = false;
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				googlePlayServicesAvailable = true;
			}
			if (!googlePlayServicesAvailable) {
				throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.GOOGLEPLAYSERVICES_NOT_AVAILABLE);
			}

			String registrationId = registerWithGcm(context, projectNumber);
			NotificationIdentifierEncoder encoder = new NotificationIdentifierEncoder();
			encoder.setIdentifier(registrationId);
			return encoder.encode();
		} catch (NotificationSDKClientException e) {
			throw e;
		} catch (Exception e) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Parse a push notification. The push notification contents are parsed, and the contents relevant for the Authenticator SDK are returned.
	 * 
	 * @param notification
	 *            The intent.
	 * @return The notification, only with the contents relevant for the Authenticator SDK.
	 * @throws NotificationSDKClientException
	 *             If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
	 */
	public static String parseVASCONotification(Intent notification) throws NotificationSDKClientException {
		String vascoNotification = null;
		if (notification == null) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_NULL);
		}
		// Reads the extra that GcmIntentService stores; the key must stay identical in both
		// places.
		vascoNotification = notification.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");
		if (vascoNotification == null) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_INVALID);
		}
		return vascoNotification;
	}

	/**
	 * Determine if an intent provided as parameter is a VASCO notification. If a push notification is received by the application, call this method to determine if it was intended for the Authenticator SDK.
	 * 
	 * @param notification
	 *            The intent.
	 * @return <code>true</code> if the intent is a notification, <code>false</code> if not a notification.
	 * @throws NotificationSDKClientException
	 *             If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
	 */
	public static boolean isVASCONotification(Intent notification) throws NotificationSDKClientException {
		// Any SDK error, null or missing payload, counts as "not a notification" instead of being
		// thrown.
		boolean isVascoNotification = true;
		try {
			parseVASCONotification(notification);
		} catch (NotificationSDKClientException e) {
			isVascoNotification = false;
		} catch (Exception e) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, e);
		}
		return isVascoNotification;
	}
}
