/*
 * Runs a fingerprint scan through the Android FingerprintManager and turns its callbacks into
 * events on a BiometricSensorSDKListener, optionally showing a FingerprintDialogFragment while the
 * scan runs. One shared instance holds the state of one scan at a time. startAuthentication stores
 * the listener and dialog, creates a CancellationSignal and starts the scan, and the framework
 * then calls the AuthenticationCallback methods. Help and failed callbacks leave the scan running,
 * while success and error end it and clear the state through resetState. The static checks test
 * the permission, the hardware and the enrolled fingerprints before a scan is started.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;

public final class FingerprintManagerVerifier extends FingerprintManager.AuthenticationCallback implements FingerprintController {
    /** Default message when a fingerprint is not recognized */
    private static final String              defaultFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
    /** Single instance of FingerprintManagerVerifier. */
    private static FingerprintManagerVerifier instance         = null;
    /** Cancellation signal providing a mechanism to cancel an operation in progress. */
    private        CancellationSignal        cancellationSignal;
    /** Fragment to display the fingerprint ui */
    private        FingerprintDialogFragment dialog;
    /** Class containing information about the ui of the fingerprint dialog */
    private        BiometricSensorSDKDialogParams  dialogParams;
    /** Set if the fingerprint job is currently listening */
    private        boolean                   listening;
    /** Interface to communicate with the user */
    private        BiometricSensorSDKListener      listener;
    /** Indicate if an operation has been cancelled programmatically */
    private        boolean                   cancelled;
    /** Indicate if fallback was used */
    private boolean fallbackUsed = false;

    private FingerprintManagerVerifier() {
    }

    /**
     * Returns the only Instance of FingerprintManagerVerifier.
     *
     * @return the only Instance of FingerprintManagerVerifier
     */
    public static FingerprintManagerVerifier getInstance() {
        // Created on the first call; later calls return the same object, so its fields carry the
        // current scan's state between calls.
        if (instance == null)
            instance = new FingerprintManagerVerifier();

        return instance;
    }

    @Override
    public final void startAuthentication(final BiometricSensorSDKListener listener, final Activity activity, BiometricSensorSDKDialogParams dialogParams) {
        this.listener = listener;
        // A dialog is built only when params are given; with null params this.dialog keeps its
        // current value, which resetState sets to null at the end of each finished scan.
        if (dialogParams != null) {
            this.dialog = new FingerprintDialogFragment(this, dialogParams);
            this.dialogParams = dialogParams;
        }
        // listening and the signal are set before authenticate, so any callback or cancel() that
        // follows finds them in place.
        this.listening = true;
        this.cancellationSignal = new CancellationSignal();

        FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // The scan runs with no crypto object, flags 0 and no handler, so the result carries
        // nothing to check and success rests on onAuthenticationSucceeded alone.
        fingerprintManager.authenticate(null, this.cancellationSignal, 0, this, null);

        // The dialog is shown after the scan has started; it is built with this verifier, and its
        // buttons and lifecycle call back into it.
        if (this.dialog != null)
            this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
    }

    @Override
    public final void startAuthentication(final BiometricSensorSDKListener listener, final Activity activity) {
        this.startAuthentication(listener, activity, null);
    }

    @Override
    public final void cancel() {
        // Only the first cancel() signals, because the signal is then cleared. cancelled is set
        // before signalling so that the resulting FINGERPRINT_ERROR_CANCELED is reported as a
        // cancellation and not as an error.
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
        this.dismissDialog();
    }

    @Override
    public final void requestFallback() {
        // Set before dismissing: dismissing tears down the dialog view, whose onDestroyView calls
        // cancel(). The CANCELED error that follows is then not reported as a cancellation on top
        // of the fallback event.
        this.fallbackUsed = true;
        this.dismissDialog();
        this.listener.onFingerprintFallbackCalled();
    }

    @Override
    public final boolean isRunning() {
        // Stays true after cancel() until the canceled error arrives and resetState clears it.
        return this.listening;
    }

    @Override
    public final void onAuthenticationError(final int errMsgId, final CharSequence errString) {
        // The dialog closes before the listener is told. resetState runs last, so the listener is
        // still set for every branch below.
        this.dismissDialog();
        // Error codes not listed below, such as a permanent lockout, are reported as -5211.
        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE: // The hardware is not available.
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS: // The fingerprint image could not be processed.
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT: // The operation timed out.
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED: // The operation was cancelled.
                // Tells a cancel() call apart from a cancellation the system made. For example,
                // after requestFallback both flags are true and no event is sent.
                if (this.cancelled) {
                    // If cancel() has been called and fallbackUsed, we don't send an onFingerprintScanCancelled event
                    if (!this.fallbackUsed)
                        this.listener.onFingerprintScanCancelled();
                } else {
                    // A cancellation not requested through cancel() is reported as unavailable
                    // hardware.
                    this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT: // Locked out after too many attempts.
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errString.toString());
                break;
            default:
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
        }
        this.resetState();
    }

    @Override
    public final void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {
        // Help is not terminal: the scan keeps listening, so there is no dismiss and no reset.
        if (this.dialog != null)
            this.dialog.showError(helpString.toString());
        this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, helpString.toString());
    }

    @Override
    public final void onAuthenticationFailed() {
        // Uses the caller's text when a dialog run stored params, otherwise the default; the same
        // string goes to the dialog and to the listener.
        String errorMessage = this.dialogParams == null ? FingerprintManagerVerifier.defaultFailedText : this.dialogParams.getDefaultAuthenticationFailedText();
        if (this.dialog != null)
            this.dialog.showError(errorMessage);
        this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, errorMessage);
    }

    @Override
    public final void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        // Same order as the error path: close the UI, notify the listener, then clear the state.
        this.dismissDialog();
        this.listener.onFingerprintScanSucceeded();
        this.resetState();
    }

    @Override
    public final void dismissDialog() {
        // Dismiss the fingerprint dialog if it is displayed
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    /**
     * Reset all fields.
     */
    private void resetState() {
        // cancellationSignal is left as it is; the shared instance is ready for the next
        // startAuthentication.
        this.listening = false;
        this.cancelled = false;
        this.fallbackUsed = false;
        this.dialog = null;
        this.dialogParams = null;
        this.listener = null;
    }

    /**
     * Returns whether the fingerprint hardware is present.
     *
     * @throws BiometricSensorSDKException
     */
    public static boolean isHardwarePresent(final Context context) throws BiometricSensorSDKException {
        boolean isHwPresent;

        // A missing permission throws rather than returning false, so callers can tell a denied
        // permission from missing hardware.
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);

        try {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            isHwPresent = fingerprintManager.isHardwareDetected();
        } catch (Exception e) {
            // Any failure while getting the service or querying it is wrapped as INTERNAL_ERROR.
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }

        return isHwPresent;
    }

    /**
     * Returns true if a fingerprint is currently usable.
     *
     * @throws BiometricSensorSDKException
     */
    public static boolean hasEnrolledFingerprint(final Context context) throws BiometricSensorSDKException {
        boolean userEnrolledFingerprint = false;

        try {
            // Reuses isHardwarePresent, so the permission check runs here too. Enrolment is
            // queried only when hardware is detected; otherwise the result stays false.
            if (FingerprintManagerVerifier.isHardwarePresent(context)) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    userEnrolledFingerprint = true;
                }
            }
        } catch (BiometricSensorSDKException e) {
            // Rethrown unchanged so that PERMISSION_DENIED keeps its code instead of being caught
            // below and wrapped as INTERNAL_ERROR.
            throw e;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }

        return userEnrolledFingerprint;
    }
}
