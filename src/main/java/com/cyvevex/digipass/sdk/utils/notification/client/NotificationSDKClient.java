/*
 * Provides the host app's entry points for push registration and for reading notifications back.
 * The listener-based registerNotificationService checks context, network, configuration and Play
 * services in that order, then fetches a Firebase Cloud Messaging token asynchronously and reports
 * either a RegistrationRecord payload or an error to the listener. The overload that returns a
 * String instead registers synchronously with Google Cloud Messaging and returns the encoded id.
 * The parse and query methods read the extras that NotificationIntentService puts on the intent it
 * launches, so the extra keys must stay identical in both files.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationConfig;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationSettings;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NotificationSDKClient {

    /* SDK Version */

    public static final String VERSION_2 = "4.29.2";

	/**
	 * The version.
	 */
	public static final String VERSION = "4.12.2";

    /* Interface */

    public interface NotificationSDKClientListener {
        /**
         * On success this receives the hex payload built by RegistrationRecord.buildPayload.
         */
        void onRegistrationSuccess(String registrationResult);
        /**
         * Every failure arrives here, whether it is found before the token request or inside the
         * request's completion callback.
         */
        void onException(NotificationSDKClientException notificationSDKClientException);
    }

	/**
	 * Each early check reports through the listener and returns at once; on the token path the
	 * callback runs later on the main thread, after this method has returned.
	 */
	public static void registerNotificationService(Context context, NotificationSDKClientListener listener) {

		if (context == null) {
			listener.onException(new NotificationSDKClientException(NotificationSDKClientErrorCodes.CONTEXT_NULL));
			return;
		}

		if (!isNetworkConnected(context)) {
			listener.onException(new NotificationSDKClientException(NotificationSDKClientErrorCodes.NETWORK_NOT_AVAILABLE));
			return;
		}

		try {
			// checkConfiguration throws an exception that carries its own error code, and that
			// exception is passed to the listener unchanged.
			NotificationSettings.checkConfiguration(context);
		} catch (NotificationSDKClientException notificationSDKClientException) {
			listener.onException(notificationSDKClientException);
			return;
		}

		if (!isPlayServicesAvailable(context)) {
			listener.onException(new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROJECT_NUMBER_NULL_OR_EMPTY));
			return;
		}

		try {
			// Errors thrown while starting the request are caught by the outer catch, while
			// failures of the request itself arrive through task.isSuccessful.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task -> {
						if (!task.isSuccessful()) {
							listener.onException(new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR));
							return;
						}

						String sRegistrationId;
						try {
							sRegistrationId = task.getResult();
						} catch (NullPointerException nullPointerException) {
							listener.onException(new NotificationSDKClientException(-5461));
							return;
						}
						RegistrationRecord registrationRecord = new RegistrationRecord();
						registrationRecord.setRegistrationId(sRegistrationId);
						try {
							listener.onRegistrationSuccess(registrationRecord.buildPayload());
						} catch (NotificationSDKClientException notificationSDKClientException) {
							// Only the error code is passed on, for example the identifier-invalid
							// code that RegistrationRecord raises for a null or empty token.
							listener.onException(new NotificationSDKClientException(notificationSDKClientException.getErrorCode()));
						}
					});
		} catch (Exception ex) {
			listener.onException(new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR, ex));
		}
	}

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
		// This check runs before the blocking call, so a missing connection gives
		// NETWORK_NOT_AVAILABLE without contacting the service, and a network that is still
		// connecting counts as connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (!isConnected) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		GoogleCloudMessaging gcm = null;
		String registrationId = null;

		try {
			gcm = GoogleCloudMessaging.getInstance(context);
			// GoogleCloudMessaging.register blocks on the network, so this path must not run on
			// the main thread.
			registrationId = gcm.register(senderId);
		} catch (IOException e) {
			// An IOException whose message contains SERVICE_NOT_AVAILABLE maps to the network
			// error, and any other IOException becomes INTERNAL_ERROR with that exception as its
			// cause.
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

		// The checks run in the order context, project number, configuration file, Play services,
		// then network inside registerWithGcm, so the first check that fails decides the error
		// code.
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
			// The caller receives the encoder's output, not the raw registration id.
			return encoder.encode();
		} catch (NotificationSDKClientException e) {
			throw e;
		} catch (Exception e) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, e);
		}
	}

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // Before Android 6 the method checks the active network's NetworkInfo; from Android 6 the
        // active network must report internet capability, which says the network claims internet
        // access, not that the access has been validated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isActiveNetworkConnected(cm);
        }

        return hasInternetCapability(cm);
    }

    private static boolean isActiveNetworkConnected(ConnectivityManager cm) {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @TargetApi(23)
    private static Boolean hasInternetCapability(ConnectivityManager cm){
        Network network = cm.getActiveNetwork();
        // No active network gives false, and isNetworkConnected unboxes the Boolean result.
        return network != null ? cm.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : Boolean.FALSE;
    }

    private static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as Play services being missing or out of date,
        // counts as unavailable.
        return googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the payload string set by NotificationIntentService.showMessage; a null intent gives
     * NOTIFICATION_NULL, and an intent without that extra gives NOTIFICATION_INVALID.
     */
    public static String parseVASCONotification(final Intent data) throws NotificationSDKClientException {

        if (data != null) {
            final String value = data.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");

            if (value != null) {
                return value;
            } else {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_INVALID);
            }
        } else {
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_NULL);
        }
    }

    public static Map<String, String> getCustomAttributes(final Intent data) throws NotificationSDKClientException {
        if (data != null) {
            // NotificationIntentService stored the extra as a serializable HashMap; a message that
            // had only the known keys yields an empty map here rather than an error.
            final Map<String, String> customAttributes = (HashMap<String, String>) data.getSerializableExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES");

            if (customAttributes != null) {
                return customAttributes;
            } else {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_INVALID);
            }
        } else {
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.NOTIFICATION_NULL);
        }
    }

	/**
	 * Returns false for a null intent or a missing payload extra, because both raise
	 * NotificationSDKClientException, and wraps any other exception as INTERNAL_ERROR.
	 */
	public static boolean isVASCONotification(final Intent data) throws NotificationSDKClientException {
		try {
			parseVASCONotification(data);
		} catch (NotificationSDKClientException notificationSDKClientException) {
			return false;
		} catch (Exception exception) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, exception);
		}

		return true;
	}

	public static boolean isForegroundNotification(final Intent data) {
		// Intents from tapped notifications carry false, and intents without this extra also give
		// false.
		return data.getBooleanExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
	}
}
