/*
 * Translates androidx BiometricPrompt callbacks into BiometricSensorSDKScanListener calls, mapping
 * each platform error code to an SDK return code. It reads the ActiveFlag shared with
 * BiometricAuthenticator to decide whether a cancellation was requested.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKScanListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;

/**
 * One instance per prompt launch, created through Factory with the listener, the text reported for
 * a rejected attempt, and the shared flag.
 */
public class BiometricPromptCallback extends BiometricPrompt.AuthenticationCallback {

    private final BiometricSensorSDKScanListener listener;
    private final String failedText;
    private final ActiveFlag activeFlag;

    BiometricPromptCallback(@NonNull final BiometricSensorSDKScanListener listener,
                            @NonNull final String failedText,
                            @NonNull final ActiveFlag activeFlag) {
        this.listener = listener;
        this.failedText = failedText;
        this.activeFlag = activeFlag;
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        final String errorString = errString.toString();

        switch (errorCode) {
            // Temporary and permanent lockout both map to TOO_MANY_ATTEMPTS; the listener can tell
            // them apart only by errString.
            case BiometricPrompt.ERROR_LOCKOUT:
                listener.onBiometryScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errorString);
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                listener.onBiometryScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errorString);
                break;
            case BiometricPrompt.ERROR_USER_CANCELED:
                listener.onBiometryScanCancelled();
                break;
            case BiometricPrompt.ERROR_CANCELED:
                // A cancellation requested through cancel() is reported as cancelled, any other as an error
                if (activeFlag.isActive()) {
                    // Clearing the flag makes one cancel() count for one ERROR_CANCELED; a later
                    // system cancellation is then reported as an error.
                    activeFlag.deactivate();
                    listener.onBiometryScanCancelled();
                } else {
                    listener.onBiometryScanError(-5216, errorString);
                }
                break;
            case BiometricPrompt.ERROR_TIMEOUT:
                listener.onBiometryScanError(BiometricSensorSDKReturnCodes.TIMEOUT, errorString);
                break;
            // The negative button has its own listener method and is not reported as a
            // cancellation.
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                listener.onBiometryNegativeButtonClicked();
                break;
            // Any code not listed, such as a hardware error, is reported with the same code as a
            // cancellation the SDK did not request.
            default:
                listener.onBiometryScanError(-5216, errorString);
        }
    }

    /**
     * Called for each rejected attempt while the prompt stays open, so the listener may get it
     * several times before a final result.
     */
    @Override
    public void onAuthenticationFailed() {
        listener.onBiometryScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, failedText);
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        listener.onBiometryScanSucceeded();
    }

    /**
     * Indirection so tests can substitute the callback that BiometricAuthenticator creates.
     */
    static class Factory {
        BiometricPromptCallback create(@NonNull BiometricSensorSDKScanListener listener,
                                       @NonNull String failedText,
                                       @NonNull ActiveFlag activeFlag) {
            return new BiometricPromptCallback(listener, failedText, activeFlag);
        }
    }
}
