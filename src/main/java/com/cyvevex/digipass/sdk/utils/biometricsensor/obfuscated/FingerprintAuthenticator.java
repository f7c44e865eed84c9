/*
 * Runs a scan through the platform FingerprintManager on API 23 and later, optionally inside a
 * FingerprintDialogFragment, and reports results to a BiometricSensorSDKListener. One instance
 * holds the state of the current scan: listener, activity, dialog, cancellation signal and three
 * flags. startAuthentication resets that state and tags each scan with a session number; an
 * anonymous callback forwards only the current session's callbacks to this instance's handlers.
 * Errors and success close the dialog, notify the listener, then reset, while failed and help
 * callbacks leave the scan running.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;

@TargetApi(23)
@Deprecated
final public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback implements FingerprintController {

    /**
     * Shared across callers; it holds the caller's activity and listener until reset() clears
     * them.
     */
    @SuppressLint("StaticFieldLeak")
    private static FingerprintAuthenticator instance = null;
    /**
     * Set by cancel() so the ERROR_CANCELED that follows is reported as a cancellation instead of
     * an unavailable error.
     */
    private boolean cancelled = false;
    /**
     * True from startAuthentication until cancel, success or error; the dialog reads it through
     * isRunning().
     */
    private boolean authenticating = false;
    /**
     * Set by requestFallback() so the cancellation caused by closing the dialog is not also
     * reported as cancelled.
     */
    private boolean fallbackUsed = false;
    private FingerprintDialogFragment dialogFragment;
    private BiometricSensorSDKDialogParams dialogParams;
    private BiometricSensorSDKListener listener;
    /**
     * Non-null only while the scan can still be cancelled; cancel() and reset() null it, so a
     * second cancel does not signal again.
     */
    private CancellationSignal cancellationSignal;
    private Activity activity;
    /**
     * Counts started scans, so that callbacks from an earlier scan can be told apart and dropped.
     */
    private int session = 0;

    @Deprecated
    public static FingerprintAuthenticator getInstance() {
        if (instance == null) {
            instance = new FingerprintAuthenticator();
        }
        return instance;
    }

    private FingerprintAuthenticator() {
    }

    /**
     * Returns the instance to idle. The signal is cancelled before the flags are cleared; the
     * callback it triggers arrives later and is dropped, as its scan is no longer the current one.
     */
    private void reset() {
        authenticating = false;
        cancelSignal();
        cancelled = false;
        fallbackUsed = false;
        dialogFragment = null;
        dialogParams = null;
        listener = null;
        activity = null;
    }

    /**
     * Skips cancel() on a signal that is already cancelled, and forgets the signal in either case.
     */
    private void cancelSignal() {
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }
    }

    /**
     * A missing USE_FINGERPRINT permission is reported as a PERMISSION_DENIED exception rather
     * than false; a missing fingerprint service returns false.
     */
    @SuppressLint("NewApi")
    @Deprecated
    public static boolean isHardwareDetected(Context applicationContext) throws BiometricSensorSDKException {
        boolean hasFingerprintPermission = ContextCompat.checkSelfPermission(applicationContext.getApplicationContext(), Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;

        if (hasFingerprintPermission) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) applicationContext.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager == null) {
                    return false;
                }
                return fingerprintManager.isHardwareDetected();
            } catch (Exception ex) {
                throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
            }
        } else {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
        }
    }

    /**
     * Permission and internal exceptions from isHardwareDetected pass through unchanged; no
     * hardware or no service gives false before enrollment is queried.
     */
    @SuppressLint("NewApi")
    @Deprecated
    public static boolean hasEnrolledFingerprints(Context context) throws BiometricSensorSDKException {
        try {
            if (!isHardwareDetected(context)) {
                return false;
            }

            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                return fingerprintManager.hasEnrolledFingerprints();
            } else {
                return false;
            }
        } catch (BiometricSensorSDKException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void startAuthentication(BiometricSensorSDKListener listener, Activity from, BiometricSensorSDKDialogParams dialogParams) {

        // Clears any earlier session first, which cancels its signal and forgets its listener;
        // callbacks of that scan are dropped by the session check below.
        reset();

        activity = from;
        this.listener = listener;
        // Without dialog params no dialog is built and dialogParams stays null, so
        // onAuthenticationFailed falls back to the default text.
        if (dialogParams != null) {
            dialogFragment = new FingerprintDialogFragment(this, dialogParams);
            this.dialogParams = dialogParams;
        }

        authenticating = true;
        cancellationSignal = new CancellationSignal();
        FingerprintManager fm = (FingerprintManager) from.getSystemService(Context.FINGERPRINT_SERVICE);
        // Each start gets a new number, and the anonymous callback keeps its own copy. Example: a
        // scan with session 1 is replaced by one with session 2, so the first scan's late
        // ERROR_CANCELED sees 1 != 2 and is dropped.
        final int currentSession = ++session;
        // No crypto object, no flags and no custom handler are passed.
        fm.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (currentSession == session) {
                    FingerprintAuthenticator.this.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (currentSession == session) {
                    FingerprintAuthenticator.this.onAuthenticationHelp(helpCode, helpString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (currentSession == session) {
                    FingerprintAuthenticator.this.onAuthenticationFailed();
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (currentSession == session) {
                    FingerprintAuthenticator.this.onAuthenticationSucceeded(result);
                }
            }
        }, null);
        if (dialogFragment != null) {
            // The dialog is shown after authenticate() starts, so onResume in the fragment sees
            // isRunning() as true and keeps it open.
            dialogFragment.show(from.getFragmentManager(), "fingerprintFragment");
        }
    }

    /**
     * Scans without a dialog; help and failure texts then reach only the listener.
     */
    @Override
    public void startAuthentication(BiometricSensorSDKListener listener,Activity from) {
        startAuthentication(listener, from, null);
    }

    /**
     * Marks the coming ERROR_CANCELED as requested; the listener is told and state is reset only
     * when that error arrives. Without a signal it still closes the dialog and clears
     * authenticating.
     */
    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        dismissDialog();
        authenticating = false;
    }

    /**
     * The fallback button leads here: the dialog closes and the listener is told. The dialog's
     * onDestroyView then calls cancel(), and the ERROR_CANCELED that follows is swallowed because
     * cancelled and fallbackUsed are both true.
     */
    @Override
    public void requestFallback() {
        fallbackUsed = true;
        dismissDialog();
        listener.onFingerprintFallbackCalled();
    }


    @Override
    public boolean isRunning() {
        return authenticating;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

        // Any error ends the scan, so the dialog closes and isRunning() turns false before the
        // listener runs.
        dismissDialog();
        authenticating = false;

        // The listener is null after reset(), so an error delivered late for a finished session
        // is dropped here.
        if (listener == null) {
            return;
        }

        switch (errorCode) {
            // Without an earlier cancel() the cancellation came from the system and is reported as
            // FINGERPRINT_UNAVAILABLE; after a fallback nothing is reported.
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                if (cancelled) {
                    if (!fallbackUsed) {
                        listener.onFingerprintScanCancelled();
                    }
                } else {
                    listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                listener.onFingerprintScanCancelled();
                break;
            default:
                listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
        }
        // Runs after the listener call and returns the instance to idle for the next
        // startAuthentication.
        reset();
    }

    /**
     * Help messages do not end the scan: the dialog shows the text, and the listener gets it as a
     * failed attempt with UNABLE_TO_PROCESS.
     */
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        if (dialogFragment != null) {
            dialogFragment.showError(helpString.toString());
        }
        listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, helpString.toString());
    }

    private static String buildDefaultFailedText(){
        final int[] CRYPTO_TEXT = { 222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11};

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0, size = CRYPTO_TEXT.length; i < size; i++)
            stringBuilder.append((char) ((((CRYPTO_TEXT[i] - 154) ^ 0xa2) - 165) & 0xff));

        return stringBuilder.toString();
    }
    /**
     * Computed once at class initialisation and used when the scan has no dialog params.
     */
    private static final String defaultFailedText= buildDefaultFailedText();

    /**
     * A rejected finger keeps the scan and the dialog running; the text comes from the dialog
     * params or the default.
     */
    @Override
    public void onAuthenticationFailed() {
        final String failedText = dialogParams == null ? defaultFailedText: dialogParams.getDefaultAuthenticationFailedText();
        if (dialogFragment != null) {
            dialogFragment.showError(failedText);
        }
        listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, failedText);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The dialog closes and the scan is marked stopped before the listener hears of success;
        // the state is cleared afterwards.
        dismissDialog();
        authenticating = false;
        listener.onFingerprintScanSucceeded();
        reset();
    }


    @Override
    public void dismissDialog() {
        // dialogFragment is set only after activity, and reset() clears both, so a non-null
        // dialogFragment means activity is set. The dismiss is skipped for a destroyed activity;
        // after a dismiss the nulled field makes repeated calls do nothing.
        if (dialogFragment != null && !activity.isDestroyed()) {
            ((DialogFragment) dialogFragment).dismiss();
            dialogFragment = null;
        }
    }

}
