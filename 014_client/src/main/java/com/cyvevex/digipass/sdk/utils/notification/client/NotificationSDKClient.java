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
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for push registration. It also provides helpers that read the payload back from the
 * intent that launches the activity.
 */
public class NotificationSDKClient {

    /* SDK Version */

    public static final String VERSION_2 = "4.29.2";

    /* Interface */

    public interface NotificationSDKClientListener {
        void onRegistrationSuccess(String registrationResult);
        void onException(NotificationSDKClientException notificationSDKClientException);
    }

	/**
	 * listener must be non-null. The checks run in order, and the first failure is reported
	 * through onException and stops registration. On success, the outcome arrives later on the
	 * token task's completion callback.
	 */
	public static void registerNotificationService(Context context, NotificationSDKClientListener listener) {

		if (context == null) {
			listener.onException(new NotificationSDKClientException(-5457));
			return;
		}

		if (!isNetworkConnected(context)) {
			listener.onException(new NotificationSDKClientException(-5456));
			return;
		}

		try {
			NotificationSettings.checkConfiguration(context);
		} catch (NotificationSDKClientException notificationSDKClientException) {
			listener.onException(notificationSDKClientException);
			return;
		}

		if (!isPlayServicesAvailable(context)) {
			listener.onException(new NotificationSDKClientException(-5458));
			return;
		}

		try {
			// This catch only covers failures thrown while requesting the token. Errors in the
			// completion callback are reported from inside it.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task -> {
						if (!task.isSuccessful()) {
							listener.onException(new NotificationSDKClientException(-5460));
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
							// Only the error code is passed on, not the original exception.
							listener.onException(new NotificationSDKClientException(notificationSDKClientException.getErrorCode()));
						}
					});
		} catch (Exception ex) {
			listener.onException(new NotificationSDKClientException(-5460, ex));
		}
	}

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // getActiveNetwork is only available from API 23, so older versions fall back to
        // NetworkInfo.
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
        // This checks that the network declares internet capability, not that it has been
        // validated.
        return network != null ? cm.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : Boolean.FALSE;
    }

    private static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Throws -5454 for a null intent and -5455 when the payload extra is absent.
     */
    public static String parseVASCONotification(final Intent data) throws NotificationSDKClientException {

        if (data != null) {
            final String value = data.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");

            if (value != null) {
                return value;
            } else {
                throw new NotificationSDKClientException(-5455);
            }
        } else {
            throw new NotificationSDKClientException(-5454);
        }
    }

    public static Map<String, String> getCustomAttributes(final Intent data) throws NotificationSDKClientException {
        if (data != null) {
            final Map<String, String> customAttributes = (HashMap<String, String>) data.getSerializableExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES");

            if (customAttributes != null) {
                return customAttributes;
            } else {
                throw new NotificationSDKClientException(-5455);
            }
        } else {
            throw new NotificationSDKClientException(-5454);
        }
    }

	/**
	 * Returns false for a null intent or a missing payload. Any other failure is wrapped as -5450.
	 */
	public static boolean isVASCONotification(final Intent data) throws NotificationSDKClientException {
		try {
			parseVASCONotification(data);
		} catch (NotificationSDKClientException notificationSDKClientException) {
			return false;
		} catch (Exception exception) {
			throw new NotificationSDKClientException(-5450, exception);
		}

		return true;
	}

	public static boolean isForegroundNotification(final Intent data) {
		// data must be non-null. Returns false when the extra is absent.
		return data.getBooleanExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
	}
}
