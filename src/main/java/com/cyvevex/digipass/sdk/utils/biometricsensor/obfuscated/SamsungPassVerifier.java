package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;

/**
 * Single shared instance acting as the Samsung Pass listener; onFinished and onCompleted are
 * coordinated through a static lock and flag.
 */
public final class SamsungPassVerifier implements SpassFingerprint.IdentifyListener, FingerprintController {
    /** Default message when a fingerprint is not recognized */
    private static final String             defaultFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
    /** Only instance of SamsungPassVerifier */
    private static       SamsungPassVerifier instance          = null;
    /** Fragment to display the fingerprint ui */
    private              FingerprintDialogFragment dialog;
    /** Instance used to configurate the dialog */
    private              BiometricSensorSDKDialogParams  dialogParams;
    /** SDK used to get fingerprint information and start the fingerprint identification process */
    private              SpassFingerprint          spassFingerprint;
    /** Handler used to start our samsung fingerprint scanner */
    private              Handler                   handler          = new Handler(Looper.getMainLooper());
    /** Set if the fingerprint job is currently listening */
    private              boolean                   listening        = false;
    /** Time at which the identification started, used to tell a cancellation from a timeout */
    private              long                      identifyStartMillis;
    /** Indicate if a fingerprint authentication wasn't done correctly before retry it */
    private              boolean                   failureReported  = false;
    /** Indicate if fallback was used */
    private boolean fallbackUsed = false;
    /** Interface to communicate with the user */
    private BiometricSensorSDKListener listener;
    /** Lock coordinating onCompleted and onFinished */
    private static Object lock = new Object();
    /** Set once onFinished has been handled */
    private static boolean finished = false;
    /** Set when onCompleted arrived before onFinished and must be run by onFinished */
    private static boolean completedPending = false;

    /**
     * Returns the only Instance of SamsungPassVerifier.
     *
     * @return the only Instance of SamsungPassVerifier
     */
    public static SamsungPassVerifier getInstance() {
        if (instance == null)
            instance = new SamsungPassVerifier();

        return instance;
    }

    private SamsungPassVerifier() {
    }

    @Override
    public final void startAuthentication(final BiometricSensorSDKListener listener, final Activity activity, BiometricSensorSDKDialogParams dialogParams) {
        this.listener = listener;
        if (dialogParams != null) {
            this.dialog = new FingerprintDialogFragment(this, dialogParams);
            this.dialogParams = dialogParams;
        }

        // The SpassFingerprint is created once and reused for later sessions, bound to the first
        // activity passed in.
        if (this.spassFingerprint == null)
            this.spassFingerprint = new SpassFingerprint(activity);
        // Cleared so a retry flag left from an earlier session does not restart identification.
        this.failureReported = false;
        this.startIdentify();

        if (this.dialog != null)
            this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
    }

    @Override
    public final void startAuthentication(final BiometricSensorSDKListener listener, final Activity activity) {
        this.startAuthentication(listener, activity, null);
    }

    @Override
    public final void cancel() {
        if (this.listening) {
            this.listening = false;
            // Listening is cleared first so the finish callbacks that follow see the session as
            // stopped.
            this.spassFingerprint.cancelIdentify();
        }

        this.dismissDialog();
    }

    @Override
    public final void requestFallback() {
        this.fallbackUsed = true;
        this.dismissDialog();
        this.listener.onFingerprintFallbackCalled();
    }

    @Override
    public final boolean isRunning() {
        return this.listening;
    }

    @Override
    public final void onCompleted() {
        // onCompleted may arrive before onFinished; it is then deferred until onFinished has run so
        // the retry decision sees failureReported.
        synchronized (lock) {
            if (!finished) {
                completedPending = true;
                return;
            }
            // Resets the handshake flag for the next identify round.
            finished = false;
        }
        this.listening = false;

        // Identification stops after each attempt, so a poor-quality or unrecognised finger needs
        // a new startIdentify to keep scanning.
        if (this.failureReported) {
            // The authentication ends with an error but we need to listen to the fingerprint again,
            // if we don't restart the identification no other fingerprint informations will be catch.
            this.startIdentify();
            this.failureReported = false;
        }
    }

    @Override
    public final void onFinished(final int eventStatus) {
        switch (eventStatus) {
            case 0:
            case 100: // The authentication was successful.
                this.dismissDialog();
                this.listener.onFingerprintScanSucceeded();
                this.resetState();
                break;
            case 4:
                this.dismissDialog();
                // Status 4 covers both ends; under 20000 ms since start counts as a cancel, later
                // as a timeout, e.g. ending after 5 s reports a cancel.
                if (System.currentTimeMillis() - this.identifyStartMillis < 20000L) // Ended before 20s: reported as a cancellation.
                    this.listener.onFingerprintScanCancelled();
                else // Reported as a timeout.
                    this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, null);
                this.resetState();
                break;
            case 7:
            case 51:
                this.dismissDialog();
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, null);
                this.resetState();
                break;
            case 8:
            // After a fallback no cancel event is sent, matching the framework verifier.
            case 13: // No cancellation event is sent once the fallback was requested.
                if (!this.fallbackUsed) {
                    this.dismissDialog();
                    this.listener.onFingerprintScanCancelled();
                }
                this.resetState();
                break;
            // Only failureReported is set here; onCompleted restarts the scan and the session
            // stays open.
            case 12: // Report the guide for poor quality and identify again.
                this.failureReported = true;
                this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, this.spassFingerprint.getGuideForPoorQuality());
                if (this.dialog != null)
                    this.dialog.showError(this.spassFingerprint.getGuideForPoorQuality());
                break;
            case 16: { // The fingerprint was not recognized: identify again.
                this.failureReported = true;
                String errorMessage = this.dialogParams == null ? SamsungPassVerifier.defaultFailedText : this.dialogParams.getDefaultAuthenticationFailedText();
                this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, errorMessage);
                if (this.dialog != null)
                    this.dialog.showError(errorMessage);
                break;
            }
        }
        // Set under the lock so onCompleted either proceeds directly or is run from here.
        boolean runCompleted;
        synchronized (lock) {
            finished = true;
            runCompleted = completedPending;
            completedPending = false;
        }
        if (runCompleted)
            this.onCompleted();
    }

    @Override
    public final void onReady() {
    }

    @Override
    public final void onStarted() {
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
        this.listening = false;
        this.fallbackUsed = false;
        this.failureReported = false;
        this.dialog = null;
        this.dialogParams = null;
        this.listener = null;
    }

    /**
     * Start the fingerprint identification
     */
    private void startIdentify() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // listening is set on the main thread only when this runnable runs, so
                    // isRunning can read false briefly after startAuthentication returns.
                    SamsungPassVerifier.this.listening = true;
                    SamsungPassVerifier.this.spassFingerprint.startIdentify(SamsungPassVerifier.this);
                    // Taken after startIdentify returns; the status-4 timing in onFinished
                    // measures from here.
                    SamsungPassVerifier.this.identifyStartMillis = System.currentTimeMillis();
                } catch (SpassInvalidStateException e) {
                    // Type 1 is reported to the listener as -5212, other types as -5211.
                    SamsungPassVerifier.this.listener.onFingerprintScanError(e.getType() == 1 ? BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS
                            : BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, e.getMessage());
                    SamsungPassVerifier.this.dismissDialog();
                    SamsungPassVerifier.this.resetState();
                } catch (IllegalStateException e) {
                    // The sensor refused to start, for example while another identify runs.
                    SamsungPassVerifier.this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, e.getMessage());
                    SamsungPassVerifier.this.dismissDialog();
                    SamsungPassVerifier.this.resetState();
                }
            }
        });
    }

    /**
     * Returns whether the Samsung fingerprint scanning is supported by the platform.
     *
     * @throws BiometricSensorSDKException Occurs if the permission is denied or an unexpected error happens.
     */
    public static boolean isSamsungPassEnabled(final Context context) throws BiometricSensorSDKException {
        boolean fingerPrintEnabled = false;
        try {
            Spass spass = new Spass();
            spass.initialize(context);
            // Feature id 0 is passed to isFeatureEnabled as given.
            fingerPrintEnabled = spass.isFeatureEnabled(0);
        } catch (UnsupportedOperationException ignored) {
        } catch (SsdkUnsupportedException ignored) {
        } catch (SecurityException e) {
            // A SecurityException is mapped to the permission error code -5208.
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED, e);
        } catch (Exception e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }

        return fingerPrintEnabled;
    }

    /**
     * Returns true if a fingerprint is currently usable.
     *
     * @throws BiometricSensorSDKException
     */
    public static boolean hasRegisteredFinger2(final Context context) throws BiometricSensorSDKException {
        boolean         userEnrolledFingerprint = false;
        SpassFingerprint spassFingerprint        = null;

        try {
            if (isSamsungPassEnabled(context)) {
                spassFingerprint = new SpassFingerprint(context);
                userEnrolledFingerprint = spassFingerprint.hasRegisteredFinger();
            }

        } catch (Exception e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }

        return userEnrolledFingerprint;
    }
}
