package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * Provides methods to check the availability of a fingerprint.
 */
@SuppressWarnings("deprecation")
public final class FingerprintVerifier extends FingerprintManager.AuthenticationCallback implements SensorVerifier {

    /**
     * Default message to show on fail.
     */
    private static final String defaultFailedMessage = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");

    /**
     * Listener.
     */
    private BiometricSensorSDKListener listener;

    /**
     * Dialog.
     */
    private FingerprintDialog dialog;

    /**
     * Dialog customization parameters.
     */
    private BiometricSensorSDKDialogParams dialogParams;

    /**
     * Used to stop the scan from outside the class.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Indicates if the scan was stopped through stop().
     */
    private boolean cancelledByUser = false;

    /**
     * Indicates if the scan is running.
     */
    private boolean running = false;

    /**
     * Indicates if the fallback mechanism has been used.
     */
    private boolean fallbackUsed = false;

    /**
     * Singleton instance.
     */
    private static FingerprintVerifier instance = null;

    /**
     * Activity.
     */
    private Activity activity;

    /**
     * Counts started scans, so that callbacks from an earlier scan can be told apart and dropped.
     */
    private int session = 0;

    /**
     * Gets the singleton instance.
     *
     * @return The instance to use.
     */
    public static FingerprintVerifier getInstance() {
        // Not synchronized; the instance is expected to be created and used from one thread.
        if (instance == null) {
            instance = new FingerprintVerifier();
        }

        return instance;
    }

    /**
     * Constructor.
     */
    private FingerprintVerifier() {
    }

    /**
     * Starts the callback that will listen for the user fingerprint scan.
     *
     * @param listener      The listener that will be called to communicate the outcome of the scan.
     * @param activity      The activity to use.
     * @param dialogParams The parameters to use to build the dialog.
     */
    @Override
    public final void start(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams) {
        // Clears state left over from a previous round, including a dialog and params that would
        // otherwise leak into a dialog-less start.
        this.reset();

        this.activity = activity;
        this.listener = listener;

        if (dialogParams != null) {
            this.dialog = new FingerprintDialog(this, dialogParams);
            this.dialogParams = dialogParams;
        }

        // Set before authenticate so that a callback arriving during the call sees the scan as
        // running.
        this.running = true;

        // Start the scan
        this.cancellationSignal = new CancellationSignal();
        FingerprintManager fingerprintManager = (FingerprintManager)activity.getSystemService(Activity.FINGERPRINT_SERVICE);
        // No crypto object, flags 0 and no handler, so callbacks arrive on the main looper; the
        // signal is the only way to cancel this request. Callbacks of an earlier scan, such as the
        // late CANCELED of a stopped one, are dropped by the session check.
        final int currentSession = ++this.session;
        fingerprintManager.authenticate(null, this.cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (currentSession == FingerprintVerifier.this.session) {
                    FingerprintVerifier.this.onAuthenticationError(errMsgId, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                if (currentSession == FingerprintVerifier.this.session) {
                    FingerprintVerifier.this.onAuthenticationHelp(helpMsgId, helpString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (currentSession == FingerprintVerifier.this.session) {
                    FingerprintVerifier.this.onAuthenticationFailed();
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (currentSession == FingerprintVerifier.this.session) {
                    FingerprintVerifier.this.onAuthenticationSucceeded(result);
                }
            }
        }, null);

        // Show the dialog
        if (this.dialog != null) {
            // The dialog is shown after authentication starts, so a failure in authenticate leaves
            // no dialog on screen.
            this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
        }
    }

    /**
     * Starts the callback that will listen for the user fingerprint scan.
     *
     * @param listener The listener that will be called to communicate the outcome of the scan.
     * @param activity The activity to use.
     */
    @Override
    public final void start(BiometricSensorSDKListener listener, Activity activity) {
        this.start(listener, activity, null);
    }

    /**
     * Stops the callback that will listen for the user fingerprint scan.
     */
    @Override
    public final void stop() {
        if (this.cancellationSignal != null) {
            // Marks the coming FINGERPRINT_ERROR_CANCELED as caused by stop(), so
            // onAuthenticationError reports it as a cancellation and not as an unavailable sensor.
            this.cancelledByUser = true;

            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }

        this.dismissDialog();
        this.running = false;
    }

    /**
     * Method to call when the user wants to use the fallback mechanism.
     */
    @Override
    public final void fallback() {
        // Set before the dismissal so that when stop() follows, the cancel callback does not also
        // report onFingerprintScanCancelled.
        this.fallbackUsed = true;
        this.dismissDialog();
        this.listener.onFingerprintFallbackCalled();
    }

    /**
     * Tells if the scan is started.
     *
     * @return True (scan is running) or false.
     */
    @Override
    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Callback method. An unrecoverable error has been encountered during authentication.
     *
     * @param errMsgId  The integer ID for this error.
     * @param errString The human-readable string for this error.
     */
    @Override
    public final void onAuthenticationError(int errMsgId, CharSequence errString) {
        this.dismissDialog();
        this.running = false;

        // A round already finished and reset has no listener; a late error is then ignored.
        if (this.listener == null) {
            return;
        }

        // Error codes not listed here, such as a permanent lockout, are reported as
        // FINGERPRINT_UNAVAILABLE.
        switch (errMsgId) {
            // Hardware is unavailable
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:

                // Fall-through
                // The sensor was unable to process the current image
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;

            // The scan has been running too long
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, errString.toString());
                break;

            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:

                // The scan was stopped through stop()
                if (this.cancelledByUser) {
                    if (!this.fallbackUsed) {
                        this.listener.onFingerprintScanCancelled();
                    }
                } else {
                    this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                }

                break;

            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:

                // The API is locked out due to too many attempts
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS, errString.toString());
                break;

            default:
                this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, errString.toString());
                break;
        }

        // Reset after notifying the listener so the listener is still set for the callback above.
        this.reset();
    }

    /**
     * Callback method. A non-fatal help error has been encountered during authentcation.
     *
     * @param helpMsgId  An integer identifying the error.
     * @param helpString A human-readable string that can be shown in UI.
     */
    @Override
    public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Show message on UI
        if (this.dialog != null) {
            this.dialog.showMessage(helpString.toString());
        }

        // Help events do not end the scan; running stays true and the system keeps listening.
        this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, helpString.toString());
    }

    /**
     * Callback method. The biometric is properly captured but does not match any fingerprints enrolled in the system.
     */
    @Override
    public final void onAuthenticationFailed() {
        // The dialog text is used when params exist, so the dialog and listener always show the
        // same message.
        String errorMessage = this.dialogParams == null ? FingerprintVerifier.defaultFailedMessage : this.dialogParams.getDefaultAuthenticationFailedText();

        // Show message on UI
        if (this.dialog != null) {
            this.dialog.showMessage(errorMessage);
        }

        this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, errorMessage);
    }

    /**
     * Callback method. A recognized fingerprint was detected by the system.
     *
     * @param result An object containing authentication-related data.
     */
    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        this.dismissDialog();
        this.running = false;

        this.listener.onFingerprintScanSucceeded();

        this.reset();
    }

    /**
     * Dismisses the dialog of the scan.
     */
    @Override
    public final void dismissDialog() {
        // Dismissing on a destroyed activity is skipped; the dialog reference is then kept until
        // reset clears it.
        if (this.dialog != null && !this.activity.isDestroyed()) {
            this.dialog.dismiss();

            this.dialog = null;
        }
    }

    /**
     * Resets all members that will change in a verification round.
     */
    private void reset() {
        this.running = false;
        this.cancelledByUser = false;
        this.fallbackUsed = false;
        this.dialog = null;
        this.dialogParams = null;
        this.listener = null;
        this.activity = null;
    }

    /**
     * Checks if the biometric is supported by the hardware.
     *
     * @param context The context to use.
     * @return True (fingerprint supported) or false (fingerprint is not supported).
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    public static boolean isHardwareAvailable(Context context) throws BiometricSensorSDKException {
        // Missing permission is reported as PERMISSION_DENIED rather than as unsupported hardware.
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
        }

        try {
            FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Activity.FINGERPRINT_SERVICE);

            return fingerprintManager.isHardwareDetected();
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Checks if there are fingerprints registered by the user.
     *
     * @param context The context to use.
     * @return True (a registered fingerprint exists) or false.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    public static boolean hasEnrolledFingerprint(Context context) throws BiometricSensorSDKException {
        boolean fingerprintFound = false;

        try {
            // Checking hardware first also repeats the permission check before
            // hasEnrolledFingerprints is called.
            if (FingerprintVerifier.isHardwareAvailable(context)) {
                FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Activity.FINGERPRINT_SERVICE);

                fingerprintFound = fingerprintManager.hasEnrolledFingerprints();
            }
        } catch (BiometricSensorSDKException sdkException) {
            throw sdkException;
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }

        return fingerprintFound;
    }
}
