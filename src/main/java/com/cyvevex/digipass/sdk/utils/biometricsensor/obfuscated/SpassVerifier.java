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
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * Provides methods to check the availability of a fingerprint.
 */
public final class SpassVerifier implements SpassFingerprint.IdentifyListener, SensorVerifier {

    /**
     * Guards the handshake between onCompleted and onFinished.
     */
    private static Object lock = new Object();

    /**
     * Indicates if onFinished is done.
     */
    private static boolean finished = false;
    /** Set when onCompleted came before onFinished and must be run by onFinished. */
    private static boolean completedPending = false;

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
     * Used to indicate that the scan should be restarted.
     */
    private boolean restartPending = false;

    /**
     * Indicates if the scan is running.
     */
    private boolean running = false;

    /**
     * Indicates if the fallback mechanism has been used.
     */
    private boolean fallbackUsed = false;

    /**
     * Dialog customization parameters.
     */
    private BiometricSensorSDKDialogParams dialogParams;

    /**
     * Used to start the identification on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fingerprint object.
     */
    private SpassFingerprint spassFingerprint;

    /**
     * Used to track the scan duration.
     */
    private long startTime;

    /**
     * Singleton instance.
     */
    private static SpassVerifier instance = null;

    /**
     * Activity.
     */
    private Activity activity;

    /**
     * Gets the singleton instance.
     *
     * @return The instance to use.
     */
    public static SpassVerifier getInstance() {
        if (instance == null) {
            instance = new SpassVerifier();
        }

        return instance;
    }

    /**
     * Constructor (private).
     */
    private SpassVerifier() {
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
        // Exceptions during start are passed on, so the caller reports the failure.
        try {
            this.listener = listener;
            this.activity = activity;

            if (dialogParams != null) {
                this.dialog = new FingerprintDialog(this, dialogParams);
                this.dialogParams = dialogParams;
            }

            // The SpassFingerprint is created once and reused by later rounds, tied to the first
            // activity passed in.
            if (this.spassFingerprint == null) {
                this.spassFingerprint = new SpassFingerprint(activity);
            }

            // Start the identification
            this.restartPending = false;
            // Identification is only posted to the main thread here; running turns true when the
            // posted task runs, not on return.
            this.startIdentifying();

            // Show the dialog
            if (this.dialog != null) {
                this.dialog.show(activity.getFragmentManager(), "fingerprintFragment");
            }
        } catch (Exception ex) {
            throw ex;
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
        try {
            if (this.running) {
                // Cleared before cancelIdentify so the cancel events handled in onFinished see the
                // scan as already stopped.
                this.running = false;

                this.spassFingerprint.cancelIdentify();
            }

            // Stops onCompleted from restarting a scan after a poor-quality or failed attempt that
            // was cancelled.
            this.restartPending = false;
            this.dismissDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * Method to call when the user wants to use the fallback mechanism.
     */
    @Override
    public final void fallback() {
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
     * Callback method. Waits for onFinished to end.
     */
    @Override
    public final void onCompleted() {
        // Runs only after onFinished has set finished, so the restart decision below sees the
        // restartPending value set there; when it comes first, onFinished runs it.
        synchronized (SpassVerifier.lock) {
            if (!SpassVerifier.finished) {
                SpassVerifier.completedPending = true;
                return;
            }

            // Cleared so that the next round waits again for its own onFinished.
            SpassVerifier.finished = false;
        }

        this.running = false;

        // Restart the scan if requested by onFinished
        if (this.restartPending) {
            // Restarts after a poor-quality scan or a non-matching finger, so the user can retry
            // without a new start call.
            this.startIdentifying();

            this.restartPending = false;
        }
    }

    /**
     * Callback method. Called on each event from the SPASS API.
     *
     * @param eventStatus The event type.
     */
    @Override
    public final void onFinished(int eventStatus) {
        try {
            switch (eventStatus) {
                case 7:
                case 51:
                    // The sensor cannot be used
                    this.dismissDialog();

                    this.running = false;
                    this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, null);

                    this.reset();
                    break;

                case 8:
                case 13:

                    // The scan was cancelled
                    this.running = false;

                    // When fallback already dismissed the dialog and notified the listener, the
                    // cancellation is not reported a second time.
                    if (!this.fallbackUsed) {
                        this.dismissDialog();
                        this.listener.onFingerprintScanCancelled();
                    }

                    this.reset();
                    break;

                case 12:
                    // Poor quality scan
                    this.restartPending = true;
                    this.running = false;

                    if (this.dialog != null) {
                        // The guide text is read twice, once for the dialog and once for the
                        // listener.
                        this.dialog.showMessage(this.spassFingerprint.getGuideForPoorQuality());
                    }

                    this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, this.spassFingerprint.getGuideForPoorQuality());
                    break;

                case 0:
                case 100:
                    // Authentication succeeded
                    this.dismissDialog();

                    this.running = false;
                    this.listener.onFingerprintScanSucceeded();

                    this.reset();
                    break;

                case 4:
                    // Timeout
                    this.dismissDialog();

                    this.running = false;

                    // Less than 20 seconds elapsed counts as a cancellation
                    if ((System.currentTimeMillis() - this.startTime) < 20000) {
                        this.listener.onFingerprintScanCancelled();
                    } else {
                        this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, null);
                    }

                    this.reset();
                    break;

                case 16:
                    // Authentication failed
                    this.restartPending = true;
                    this.running = false;

                    String errorMessage = this.dialogParams == null ? SpassVerifier.defaultFailedMessage : this.dialogParams.getDefaultAuthenticationFailedText();

                    if (this.dialog != null) {
                        this.dialog.showMessage(errorMessage);
                    }

                    this.listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, errorMessage);
                    break;
            }

            // Set even for unhandled event codes so onCompleted is never left pending.
            boolean runCompleted;
            synchronized (SpassVerifier.lock) {
                SpassVerifier.finished = true;
                runCompleted = SpassVerifier.completedPending;
                SpassVerifier.completedPending = false;
            }
            // Runs onCompleted when it came first.
            if (runCompleted)
                this.onCompleted();
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback method. Called when the scan is ready.
     */
    @Override
    public final void onReady() {

    }

    /**
     * Callback method. Called when the scan is started.
     */
    @Override
    public final void onStarted() {

    }

    /**
     * Dismisses the dialog of the scan.
     */
    @Override
    public final void dismissDialog() {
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
        this.fallbackUsed = false;
        this.restartPending = false;
        this.dialog = null;
        this.dialogParams = null;
        this.listener = null;
        this.activity = null;
    }

    /**
     * Start the identification process.
     */
    private void startIdentifying() {
        // Post the start of the identification to the main thread
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before startIdentify so that a stop issued during the call cancels the
                    // identification.
                    SpassVerifier.this.running = true;

                    SpassVerifier.this.spassFingerprint.startIdentify(SpassVerifier.this);
                    // startTime is recorded only after startIdentify returns and drives the 20
                    // second timeout rule in onFinished.
                    SpassVerifier.this.startTime = System.currentTimeMillis();
                } catch (SpassInvalidStateException e) {
                    // Type 1 is reported to the listener as TOO_MANY_ATTEMPTS, other types as
                    // FINGERPRINT_UNAVAILABLE.
                    SpassVerifier.this.running = false;

                    SpassVerifier.this.listener.onFingerprintScanError(e.getType() == 1 ? BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS
                            : BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, e.getMessage());

                    SpassVerifier.this.dismissDialog();
                    SpassVerifier.this.reset();
                } catch (IllegalStateException e) {
                    // The sensor refused to start, for example while another identify runs.
                    SpassVerifier.this.listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, e.getMessage());
                    SpassVerifier.this.dismissDialog();
                    SpassVerifier.this.reset();
                }
            }
        });
    }

    /**
     * Checks if the biometric is supported by the hardware (SPASS).
     *
     * @param context The context to use.
     * @return True (fingerprint usable) or false (fingerprint is not usable).
     */
    public static boolean isSpassAvailable(Context context) throws BiometricSensorSDKException {
        boolean fingerprintUsable = false;

        try {
            Spass spass = new Spass();

            spass.initialize(context);
            // Fingerprint feature
            fingerprintUsable = spass.isFeatureEnabled(0);
        } catch (UnsupportedOperationException ignored) {
            // Feature not supported
        } catch (SsdkUnsupportedException ignored) {
            // Samsung SDK not supported on this device
        } catch (SecurityException ex) {
            // A SecurityException is mapped to PERMISSION_DENIED, matching the platform path.
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED, ex);
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }

        return fingerprintUsable;
    }

    /**
     * Checks if there are fingerprints registered by the user by using SPASS.
     *
     * @param context The context to use.
     * @return True (a registered fingerprint exists) or false.
     * @throws BiometricSensorSDKException in case of an internal error.
     */
    public static boolean hasRegisteredFingerprint(Context context) throws BiometricSensorSDKException {
        boolean fingerprintFound = false;

        try {
            if (SpassVerifier.isSpassAvailable(context)) {
                SpassFingerprint spassFingerprint = new SpassFingerprint(context);

                fingerprintFound = spassFingerprint.hasRegisteredFinger();
            }
        } catch (Exception ex) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, ex);
        }

        return fingerprintFound;
    }
}
