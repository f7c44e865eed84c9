package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometricDialogCallback;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.MarshmallowFingerprintSensor;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SamsungFingerprintSensor;

/**
 * <p>
 * BiometricSensorSDK is a library providing easy access to biometric sensors present on devices for authentication
 * purposes.
 * </p>
 * <p>
 * Most methods of BiometricSensorSDK may throw {@link BiometricSensorSDKException}. Read the
 * description of each method for further information.
 * </p>
 */
public class BiometricSensorSDK {
	public static final String VERSION_2 = "4.21.1";

	/**
	 * Set only by isUserFingerprintSupportedByPlatform; every other method reads it to choose
	 * between the platform and Samsung sensors, so that check must run before a sensor is picked.
	 */
	private static boolean useMarshmallowApi = false;

	/**
	 * The sensor that last started a verification, kept so stopUserFingerprintVerification and the
	 * "already running" precondition can reach it.
	 */
	private static BiometricDialogCallback currentSensor;

	/**
	 * Returns whether the device supports fingerprint authentication, either
	 * through the platform fingerprint API or through the Samsung Pass SDK.
	 *
	 * @param context
	 *            The context appropriate for the operation.
	 * @return Whether fingerprint authentication is supported.
	 */
	public static boolean isUserFingerprintSupportedByPlatform(Context context) throws BiometricSensorSDKException
	{
		try
		{
			boolean supported = false;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				supported = MarshmallowFingerprintSensor.isHardwareAvailable(context);
				// Records which backend answered, so a later call that finds no platform hardware
				// falls back to Samsung Pass for usability and verification.
				useMarshmallowApi = supported;
			}

			// Samsung Pass is asked only when the platform API is absent or reports no hardware.
			if(!supported) {
				supported = SamsungFingerprintSensor.isSpassAvailable(context);
			}

			return supported;
		}
		catch(BiometricSensorSDKException e) {
			throw e;
		}
		catch(Exception e) {
			// Any other exception or error is wrapped with code -5200, so callers only ever see
			// BiometricSensorSDKException.
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns whether the user is able to authenticate with a fingerprint or not.
	 *
	 * @param context
	 *            The context appropriate for the operation.
	 * @return Whether the user can authenticate with a fingerprint.
	 */
	public static boolean isUserFingerprintUsable(Context context) throws BiometricSensorSDKException
	{
		try {
			// Runs the support check first because that check refreshes useMarshmallowApi, which
			// the branch below depends on.
			if(isUserFingerprintSupportedByPlatform(context))
			{
				if(useMarshmallowApi) {
					return MarshmallowFingerprintSensor.hasEnrolledFingerprints(context);
				}
				else{
					return SamsungFingerprintSensor.hasRegisteredFingerprint(context);
				}

			}
			return false;
		}
		catch(BiometricSensorSDKException e) {
			throw e;
		}
		catch(Exception e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Verifies the user's fingerprint. The user will need to position their
	 * finger correctly (and accordingly to what they registered) on their
	 * device's sensor. Only the caller is notified asynchronously about the
	 * status of the operation. The authentication does not make use of any
	 * dialog.
	 *
	 * @param activity
	 *            The active activity appropriate for this operation.
	 * @param listener
	 *            A listener which will be called when the result (of the
	 *            authentication) is ready.
	 */
	public static void verifyUserFingerprint(BiometricSensorSDKListener listener, Activity activity) throws
			BiometricSensorSDKException
	{
		try {
			checkPreconditions(listener, activity);

			// useMarshmallowApi was refreshed by checkPreconditions through
			// isUserFingerprintUsable, so the sensor chosen here matches the one just checked.
			startVerification((useMarshmallowApi ? MarshmallowFingerprintSensor.getInstance() : SamsungFingerprintSensor.getInstance()), listener, activity, null);
		}
		catch(BiometricSensorSDKException e) {
			throw e;
		}
		catch(Exception e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Verifies the user's fingerprint. The user will need to position their
	 * finger correctly (and accordingly to what they registered) on their
	 * device's sensor. Only the caller is notified asynchronously about the
	 * status of the operation. The authentication does make use of a dialog.
	 *
	 * @param activity
	 *            The active activity appropriate for this operation.
	 * @param listener
	 *            A listener which will be called when the result (of the
	 *            authentication) is ready.
	 * @param params
	 *            The parameters to be applied to the dialog
	 */
	public static void verifyUserFingerprint(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams
			params) throws BiometricSensorSDKException
	{
		try {
			checkPreconditions(listener, activity);

			// The dialog overload needs parameters; null is rejected with -5204 rather than
			// silently running without a dialog.
			if (params == null) {
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAMS_NULL);
			}

			startVerification(useMarshmallowApi ? MarshmallowFingerprintSensor.getInstance() : SamsungFingerprintSensor.getInstance(), listener, activity, params);
		}
		catch(BiometricSensorSDKException e) {
			throw e;
		}
		catch(Exception e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
		catch (Error e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Stops the user's fingerprint verification. If the verifyUser had not been called before or if the
	 * verification had already stopped, nothing will happen.
	 */
	public static void stopUserFingerprintVerification() {
		// Does nothing when no verification was ever started or the last one has already ended.
		if(currentSensor != null && currentSensor.isRunning()) {
			currentSensor.cancelVerification();
		}
	}

	private static void startVerification(BiometricDialogCallback sensor, BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams
			params)
	{
		// Stored before starting so a cancel or a second start can see this sensor even if
		// starting fails midway.
		currentSensor  = sensor;

			// A null params value selects the dialog-less verification path.
			if(params == null) {
				sensor.startVerification(listener, activity);
			}
			else {
				sensor.startVerification(listener, activity, params);
			}
	}

	private static void checkPreconditions(BiometricSensorSDKListener listener, Activity activity) throws
			BiometricSensorSDKException {
		// Precondition 1: Non-null activity
		if (activity == null) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.ACTIVITY_NULL);
		}

		// Precondition 2: Non-null listener
		if (listener == null) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.LISTENER_NULL);
		}

		// Precondition 3: USE_FINGERPRINT permission
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// The permission is checked on the application context, so it reflects the app-wide
			// grant.
			int result = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.USE_FINGERPRINT);
			if (result != PackageManager.PERMISSION_GRANTED) {
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
			}
		}

		// Precondition 4: Fingerprint enrolled
		if (!isUserFingerprintUsable(activity.getApplicationContext())) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.FINGERPRINT_NOT_USABLE);
		}

		//Precondition 5:No verification running
		if(currentSensor != null && currentSensor.isRunning())
		{
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.SCAN_ALREADY_RUNNING);
		}
	}
}
