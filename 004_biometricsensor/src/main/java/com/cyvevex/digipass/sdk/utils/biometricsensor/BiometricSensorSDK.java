package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SensorVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SpassVerifier;

/**
 * Biometric Sensor SDK.
 */
public class BiometricSensorSDK {

    /**
     * The current SDK version string.
     */
    public static final String VERSION_2 = "4.16.1";

    /**
     * Tells if the platform fingerprint API (Android 23+) is used instead of the Samsung Pass fallback.
     */
    private static boolean usePlatformApi = false;

    /**
     * The current verifier being used.
     */
    private static SensorVerifier currentVerifier;

    /**
     * Check if a fingerprint is supported. This supported might not be usable if there
     * is no fingerprint enrolled, but at least this will make sure that this device does
     * have a hardware to handle it.
     *
     * @param context The context of the current activity.
     * @return True (fingerprint is supported by the platform API or by the Samsung Pass fallback) or false.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    static public boolean isUserFingerprintSupportedByPlatform(Context context) throws BiometricSensorSDKException {
        // The platform check runs first and records its result in usePlatformApi, which both
        // verifyUserFingerprint overloads read later to pick a verifier.
        boolean supported = false;

        try {
            // Check if the FingerprintManager is supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                usePlatformApi = FingerprintVerifier.isHardwareAvailable(context);
                supported = usePlatformApi;
            }

            // If not supported, we check for the SSDK fallback
            if (!supported) {
                // Reached on pre-23 devices and on 23+ devices without detected hardware;
                // usePlatformApi stays false, so later verification goes through SpassVerifier.
                supported = SpassVerifier.isSpassAvailable(context);
            }
        } catch (BiometricSensorSDKException sdkException) {
            throw sdkException;
        } catch (Error ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }

        return supported;
    }

    /**
     * Check if a fingerprint is registered, using the platform API (23+) or the Samsung Pass fallback.
     *
     * @param context The context of the current activity.
     * @return True or false.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    static public boolean isUserFingerprintUsable(Context context) throws BiometricSensorSDKException {
        // Calling isUserFingerprintSupportedByPlatform refreshes usePlatformApi, so the enrolment
        // check always matches the verifier chosen afterwards.
        boolean usable = false;

        try {
            // Check if a fingerprint is supported
            if (isUserFingerprintSupportedByPlatform(context)) {
                // Otherwise the SSDK is used
                usable = usePlatformApi ? FingerprintVerifier.hasEnrolledFingerprint(context) : SpassVerifier.hasRegisteredFingerprint(context);
            }
        } catch (BiometricSensorSDKException sdkException) {
            throw sdkException;
        } catch (Error ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }

        return usable;
    }

    /**
     * Verify if the user fingerprint is recognized.
     *
     * @param listener The listener to use to communicate the outcome of the verification.
     * @param activity The activity to link the current verification with.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    static public void verifyUserFingerprint(BiometricSensorSDKListener listener, Activity activity) throws BiometricSensorSDKException {
        try {
            // Check the parameters of the calling function
            BiometricSensorSDK.checkPreconditions(listener, activity);

            // Get the verifier matching the supported API
            SensorVerifier verifier = usePlatformApi ? FingerprintVerifier.getInstance() : SpassVerifier.getInstance();

            // Starts the verification
            BiometricSensorSDK.startVerification(verifier, listener, activity, null);
        } catch (BiometricSensorSDKException sdkException) {
            throw sdkException;
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Verify if the user fingerprint is recognized (using a dialog).
     *
     * @param listener The listener to use to communicate the outcome of the verification.
     * @param activity The activity to link the current verification with.
     * @param params   The parameters to use to build the dialog.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    static public void verifyUserFingerprint(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams params) throws BiometricSensorSDKException {
        try {
            // Check the parameters of the calling function
            BiometricSensorSDK.checkPreconditions(listener, activity);

            // Params must be checked as well
            if (params == null) {
                throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAMS_NULL);
            }

            // Get the verifier matching the supported API (the platform API or the SSDK fallback)
            SensorVerifier verifier = usePlatformApi ? FingerprintVerifier.getInstance() : SpassVerifier.getInstance();

            // Starts the verification
            BiometricSensorSDK.startVerification(verifier, listener, activity, params);
        } catch (BiometricSensorSDKException sdkException) {
            throw sdkException;
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Stop an existing fingerprint validation.
     *
     * No-op if there is no current verification going on.
     */
    static public void stopUserFingerprintVerification() {
        // currentVerifier is null until the first verification starts, so stopping before that
        // does nothing.
        if (currentVerifier != null && currentVerifier.isRunning()) {
            currentVerifier.stop();
        }
    }

    /**
     * Starts the verification of the user fingerprint.
     *
     * @param verifier The verifier that should be used to verify the user fingerprint.
     * @param listener The listener to communicate the outcome of the verification.
     * @param activity The activity to link the current verification with.
     * @param params   The parameters to use to build the dialog.
     */
    private static void startVerification(SensorVerifier verifier, BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams params) {
        // Stored before start so that stopUserFingerprintVerification and the running check in
        // checkPreconditions see this verifier even if start fails.
        currentVerifier = verifier;

        if (params == null) {
            verifier.start(listener, activity);
        } else {
            verifier.start(listener, activity, params);
        }
    }

    /**
     * Throws an exception if some parameters are invalid or if some internal conditions are invalid.
     *
     * @param listener The listener to verify.
     * @param activity The activity to verify.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    private static void checkPreconditions(BiometricSensorSDKListener listener, Activity activity) throws BiometricSensorSDKException {
        // Order sets which error code is reported: activity, listener, permission, usability, then
        // an already running scan.
        if (activity == null) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.ACTIVITY_NULL);
        }

        if (listener == null) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.LISTENER_NULL);
        }

        // Check the fingerprint permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
        }

        // Check if a fingerprint is usable
        if (!BiometricSensorSDK.isUserFingerprintUsable(activity.getApplicationContext()))
        {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.FINGERPRINT_NOT_USABLE);
        }

        // Check if a scan is already in progress
        if (currentVerifier != null && currentVerifier.isRunning()) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.SCAN_ALREADY_RUNNING);
        }
    }
}
