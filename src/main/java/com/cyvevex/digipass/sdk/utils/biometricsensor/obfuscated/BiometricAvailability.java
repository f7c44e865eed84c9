/*
 * Asks BiometricManager whether weak biometrics can authenticate, after a null check and a
 * permission check, and turns the status into yes/no answers or SDK exceptions.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;

public final class BiometricAvailability {

    /**
     * Only the no-hardware status yields false; statuses such as none enrolled still count as
     * available.
     */
    public static boolean isAvailable(@NonNull final Context context) throws BiometricSensorSDKException {
        return getAuthenticationStatus(context) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    private static int getAuthenticationStatus(@NonNull final Context context) throws BiometricSensorSDKException {
        try {
            BiometricPreconditions.requireNonNull(context, -5217);
            BiometricPreconditions.requirePermissionGranted(context);
            // BIOMETRIC_WEAK accepts a Class 2 or stronger biometric.
            return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        } catch  (BiometricSensorSDKException ex){
            throw ex;
        } catch (Exception exception) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, exception);
        }
    }

    public static boolean isReadyToAuthenticate(@NonNull final Context context) throws BiometricSensorSDKException {
        int authenticatorStatus = getAuthenticationStatus(context);
        // No enrolled biometric is an exception, not false; every other non-success status returns
        // false.
        if (authenticatorStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            throw new BiometricSensorSDKException(-5221);
        } else {
            return authenticatorStatus == BiometricManager.BIOMETRIC_SUCCESS;
        }
    }
}
