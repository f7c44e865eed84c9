package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintManagerVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SamsungPassVerifier;

/**
 * This class is used to simplify and unify the fingerprint flow on Android 6.0+ and on Samsung devices (using the Samsung pass SDK)
 */
public class BiometricSensorSDK {
    /** Android framework fingerprint API used if the flag is true, Samsung Pass otherwise */
    private static boolean            useFrameworkApi = false;
    /** FingerPrint Verifier currently in use */
    private static FingerprintVerifier currentVerifier;
    /**
     * Version string of this SDK, kept as a plain constant so callers can read it without touching
     * any verifier.
     */
    public static final String         VERSION_2       = "4.13.0";

    /**
     * Returns whether the user's fingerprint scanning is supported by the platform.
     */
    public static boolean isUserFingerprintSupportedByPlatform(final Context context) throws BiometricSensorSDKException {
        boolean isEnrolledFp = false;

        try {
            // The framework fingerprint API exists only from API 23; below that only Samsung Pass
            // can be tried.
            if (Build.VERSION.SDK_INT >= 23) {
                isEnrolledFp = FingerprintManagerVerifier.isHardwarePresent(context);
                // Side effect: this flag decides which verifier every later call uses, so the
                // support check must run before verifying.
                useFrameworkApi = isEnrolledFp;
            }

            // Samsung Pass is consulted only when the framework reports no hardware, so the
            // framework wins when both are present.
            if (!isEnrolledFp)
                isEnrolledFp = SamsungPassVerifier.isSamsungPassEnabled(context);

            return isEnrolledFp;
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Error e) {
            // Errors such as a missing Samsung Pass class on a non-Samsung build are caught here
            // and reported as -5200 instead of crashing the caller.
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Returns whether the user's fingerprint scanning is supported by the platform and a fingerprint is currently usable.
     */
    public static boolean isUserFingerprintUsable(final Context context) throws BiometricSensorSDKException {
        boolean isEnrolledFp = false;

        try {
            // Re-runs the platform check, which also refreshes useFrameworkApi before it is read
            // below.
            if (isUserFingerprintSupportedByPlatform(context)) {
                // Checks whether the device has a Fingerprint Reader and whether the user registered a finger.
                if (useFrameworkApi) {
                    isEnrolledFp = FingerprintManagerVerifier.hasEnrolledFingerprint(context);
                } else {
                    isEnrolledFp = SamsungPassVerifier.hasRegisteredFinger2(context);
                }
            }

            return isEnrolledFp;
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Error e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Launches a fingerprint authentication without displaying a dialog.
     *
     * @param listener A fingerprint authentication listener.
     * @param activity Activity used to request or to receive a result from another activity.
     * @throws BiometricSensorSDKException
     */
    public static void verifyUserFingerprint(final BiometricSensorSDKListener listener, final Activity activity) throws BiometricSensorSDKException {
        try {
            // checkPreconditions calls isUserFingerprintUsable, which sets useFrameworkApi; the
            // branch below depends on that having run first.
            checkPreconditions(listener, activity);

            if (useFrameworkApi) {
                FingerprintManagerVerifier verifier = FingerprintManagerVerifier.getInstance();
                startVerification(verifier, listener, activity, null);
            } else {
                SamsungPassVerifier verifier = SamsungPassVerifier.getInstance();
                startVerification(verifier, listener, activity, null);
            }
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Exception e) {
            // Any unexpected exception from a verifier is wrapped as -5200, while SDK exceptions
            // pass through with their own code.
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Launches a fingerprint authentication using customizable dialog.
     *
     * @param listener     A fingerprint authentication listener.
     * @param activity     Activity used to request or to receive a result from another activity.
     * @param dialogParams Class containing information about the ui of the fingerprint dialog.
     * @throws BiometricSensorSDKException
     */
    public static void verifyUserFingerprint(final BiometricSensorSDKListener listener, final Activity activity, final BiometricSensorSDKDialogParams dialogParams) throws BiometricSensorSDKException {
        try {
            checkPreconditions(listener, activity);

            // A null dialogParams is rejected here with -5204; use the two-argument overload for a
            // scan without a dialog.
            if (dialogParams == null)
                throw new BiometricSensorSDKException(-5204);

            if (useFrameworkApi) {
                FingerprintManagerVerifier verifier = FingerprintManagerVerifier.getInstance();
                startVerification(verifier, listener, activity, dialogParams);
            } else {
                SamsungPassVerifier verifier = SamsungPassVerifier.getInstance();
                startVerification(verifier, listener, activity, dialogParams);
            }
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Stops the fingerprint verification (and dismiss the dialog if a dialog is displayed).<br>
     * This method must be called when leaving an activity during an authentication.
     */
    public static void stopUserFingerprintVerification() {
        // Cancelling only while listening avoids touching a verifier whose session has already
        // ended and been reset.
        if (currentVerifier != null && currentVerifier.isListening())
            currentVerifier.cancel();
    }

    /**
     * Start the fingerprint authentication
     *
     * @param verifier     The FingerPrint Verifier to use
     * @param listener     A fingerprint authentication listener.
     * @param activity     Activity used to request or to receive a result from another activity.
     * @param dialogParams Class containing information about the ui of the fingerprint dialog.
     */
    private static void startVerification(FingerprintVerifier verifier, BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams) {
        // save the FingerPrint Verifier currently in use
        currentVerifier = verifier;

        // start the fingerprint authentication
        if (dialogParams == null)
            verifier.startAuthentication(listener, activity);
        else
            verifier.startAuthentication(listener, activity, dialogParams);
    }

    /**
     * Check many preconditions before starting the authentication
     *
     * @throws BiometricSensorSDKException
     */
    private static void checkPreconditions(BiometricSensorSDKListener listener, Activity activity) throws BiometricSensorSDKException {
        if (activity == null)
            throw new BiometricSensorSDKException(-5205);

        if (listener == null)
            throw new BiometricSensorSDKException(-5206);

        // The permission is checked before the usability test, so a denied permission is reported
        // as -5208 rather than surfacing from the hardware query.
        if (Build.VERSION.SDK_INT >= 23)
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                throw new BiometricSensorSDKException(-5208);

        // Reports -5207 both when the platform lacks support and when no finger is enrolled.
        if (!isUserFingerprintUsable(activity.getApplicationContext()))
            throw new BiometricSensorSDKException(-5207);

        // Check if another fingerPrint authentication is not already running
        if (currentVerifier != null && currentVerifier.isListening())
            throw new BiometricSensorSDKException(-5209);
    }
}
