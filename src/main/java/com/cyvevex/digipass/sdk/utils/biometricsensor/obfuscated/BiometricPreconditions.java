/*
 * Checks, in a fixed order, that a biometric scan can start: non-null inputs, the platform
 * permission for the running API level, and an enrolled biometric. The first failed check throws a
 * BiometricSensorSDKException with its own code, and the checks after it do not run.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKScanListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;

/**
 * This class is responsible for verifying whether the environment is suitable to perform a biometric authentication or not.
 */
public final class BiometricPreconditions {

    /**
     * Order is listener, activity, permission, then enrollment; a null listener is reported even
     * when the activity is also null.
     */
    public static void checkPreconditions(final BiometricSensorSDKScanListener listener, final FragmentActivity activity) throws BiometricSensorSDKException {
        requireNonNull(listener, BiometricSensorSDKErrorCodes.LISTENER_NULL);
        requireNonNull(activity, BiometricSensorSDKErrorCodes.ACTIVITY_NULL);
        requirePermissionGranted(activity);
        ensureEnrolled(activity);
    }

    public static void checkPreconditions(final BiometricSensorSDKScanListener listener, final Fragment fragment) throws BiometricSensorSDKException {
        // The fragment is checked first because getActivity() is called on it; a fragment not
        // attached to an activity yields a null activity and fails the ACTIVITY_NULL check.
        requireNonNull(fragment, -5220);
        checkPreconditions(listener, fragment.getActivity());
    }

    static void requireNonNull(@Nullable Object object, final int errorCode) throws BiometricSensorSDKException {
        if (object == null) {
            throw new BiometricSensorSDKException(errorCode);
        }
    }

    static void requirePermissionGranted(@NonNull final Context context) throws BiometricSensorSDKException {
        // Below API 23 there are no runtime permissions, so this check never throws there.
        if (isMarshmallowOrLater() && isBiometricPermissionDenied(context)) {
            throw new BiometricSensorSDKException(-5219);
        }
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @SuppressLint("InlinedApi")
    private static boolean isBiometricPermissionDenied(@NonNull final Context context) {
        // API 23 to 27 checks USE_FINGERPRINT; API 28 and up checks USE_BIOMETRIC.
        return isPreApi28()
                ? isPermissionDenied(context, Manifest.permission.USE_FINGERPRINT)
                : isPermissionDenied(context, Manifest.permission.USE_BIOMETRIC);
    }

    private static boolean isPreApi28(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    private static boolean isPermissionDenied(@NonNull final Context context,
                                              @NonNull final String permission) {
        return ContextCompat.checkSelfPermission(context.getApplicationContext(), permission)
                != PackageManager.PERMISSION_GRANTED;
    }

    private static void ensureEnrolled(@NonNull final Context context) throws BiometricSensorSDKException {
        // The none-enrolled case already throws inside isReadyToAuthenticate with its own code;
        // this code covers the other non-success statuses.
        if (!BiometricAvailability.isReadyToAuthenticate(context.getApplicationContext())) {
            throw new BiometricSensorSDKException(-5218);
        }
    }

    public static void requireNonEmpty(String argument, int errorCode) throws BiometricSensorSDKException {
        // TextUtils.isEmpty is true for both null and "", so both throw the given code.
        if (TextUtils.isEmpty(argument)) {
            throw new BiometricSensorSDKException(errorCode);
        }
    }

}
