/*
 * Runs fingerprint identification through the Samsung Pass library and reports results to the
 * caller's listener, optionally showing a dialog fragment. startVerification stores the listener
 * and activity and then posts two tasks to a main-looper handler: one starts identify, one shows
 * the dialog. The library reports each attempt through onFinished with a status and then
 * onCompleted. onFinished maps the status to listener calls and resets on terminal outcomes; for a
 * non-match or poor-quality read it sets restartPending so onCompleted starts another identify.
 * Static fields guarded by a lock let onCompleted act only after onFinished, whichever arrives
 * first. Static helpers check library support and registered fingers.
 */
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

public final class SamsungFingerprintSensor implements SpassFingerprint.IdentifyListener, BiometricDialogCallback{

    /**
     * Becomes true only when the posted identify task runs, not when startVerification returns;
     * cleared by onFinished, onCompleted and cancelVerification.
     */
    private boolean running = false;
    /**
     * Created with the first activity that starts a scan and kept afterwards, since reset does not
     * clear it.
     */
    private SpassFingerprint spassFingerprint;
    private BiometricSensorSDKListener listener;
    private BiometricDialogFragment dialog;
    private BiometricSensorSDKDialogParams dialogParams;
    private Activity activity;
    /**
     * Tasks posted here run on the main thread in order, so identify is started before the dialog
     * is shown.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onFinished for statuses 12 and 16 so onCompleted starts a new identify; cleared by
     * cancelVerification, reset and each start.
     */
    private boolean restartPending = false;
    private boolean fallbackCalled = false;

    private static SamsungFingerprintSensor instance = null;

    /**
     * Set just after startIdentify returns, and read by status 4 to choose between a cancel and a
     * timeout.
     */
    private long startTime;

    public static SamsungFingerprintSensor getInstance() {
        if(instance == null){
            instance = new SamsungFingerprintSensor();
        }

        return instance;
    }

    private SamsungFingerprintSensor(){}

    @Override
    public void startVerification(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams params) {
        try {
            this.listener = listener;
            this.activity = activity;

            if (params != null) {
                dialog = new BiometricDialogFragment(this, params);
                dialogParams = params;
            }

            if (spassFingerprint == null) {
                spassFingerprint = new SpassFingerprint(activity);
            }

            // Drops a restart queued by an earlier scan so a late onCompleted does not start a
            // second identify.
            restartPending = false;

            startIdentify();

            showDialog(activity, dialog);
        }catch (Exception e){
            // Passed on, so the caller reports the failure.
            throw e;
        }
    }

    private void showDialog(final Activity activity, final BiometricDialogFragment dialogFragment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field at run time; if it was dismissed or reset before this task ran,
                // nothing is shown.
                if (dialog != null && !activity.isDestroyed()) {
                    dialog.show(activity.getFragmentManager(), "fingerprintFragment");
                }
            }
        });
    }

    @Override
    public void startVerification(BiometricSensorSDKListener listener, Activity activity) {
        startVerification(listener, activity, null);
    }

    @Override
    public void cancelVerification() {
        try {
            // cancelIdentify is only called while running; any exception from the library or
            // dismiss is swallowed by the catch below.
            if (running) {
                running = false;
                spassFingerprint.cancelIdentify();
            }

            restartPending = false;

            dismissDialog();
        }catch(Exception e){
            //ignored
        }
    }

    @Override
    public void onFallbackRequested() {
        fallbackCalled = true;
        dismissDialog();
        listener.onFingerprintFallbackCalled();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onCompleted() {
        // Runs only after onFinished has handled the event; when it comes first, onFinished runs it
        synchronized (lock) {
            if (!eventFinished) {
                completedPending = true;
                return;
            }
            // Cleared so the next onCompleted again waits for its own onFinished.
            eventFinished = false;
        }

        running = false;

        // Example: status 16 sets restartPending, then this starts a new identify with the same
        // listener and dialog still on screen.
        if(restartPending)
        {
            startIdentify();
            restartPending = false;
        }
    }

    @Override
    public void onFinished(int eventStatus) {
        try {
            // Statuses 0, 100, 4, 7, 51, 8 and 13 end the scan and reset; 12 and 16 report a
            // failure and queue a restart; any other status changes nothing.
            switch (eventStatus) {
                case 0:
                case 100:
                    dismissDialog();
                    running = false;
                    listener.onFingerprintScanSucceeded();
                    reset();
                    break;

                case 4:
                    dismissDialog();
                    running = false;

                    // Example: status 4 at 5000 ms after start reports a cancel; at 25000 ms it
                    // reports TIMEOUT with a null message.
                    if ((System.currentTimeMillis() - startTime) < 20000) {
                        listener.onFingerprintScanCancelled();
                    } else {
                        listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT, null);
                    }

                    reset();
                    break;

                case 7:
                case 51:
                    dismissDialog();
                    running = false;
                    listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, null);
                    reset();
                    break;

                case 8:
                case 13:
                    running = false;
                    // After a fallback the dialog was already dismissed and the listener notified
                    // in onFallbackRequested, so no cancel is reported.
                    if(!fallbackCalled)
                    {
                        dismissDialog();
                        listener.onFingerprintScanCancelled();
                    }
                    reset();
                    break;

                case 12:
                    restartPending = true;
                    running = false;

                    if(dialog != null) {
                        // The library's guide text is both shown and passed to the listener; the
                        // scan stays alive through restartPending.
                        dialog.showMessage(spassFingerprint.getGuideForPoorQuality());
                    }

                    listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS,
                            spassFingerprint.getGuideForPoorQuality());
                    break;

                case 16:
                    running = false;
                    restartPending = true;

                    // Uses the caller's failure text when dialog params were given, else the
                    // default.
                    String text = dialogParams == null ? defaultFailedText : dialogParams
                            .getDefaultAuthenticationFailedText();

                    if(dialog != null) {
                        dialog.showMessage(text);
                    }

                    listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, text);
                    break;

                default:
                    break;
            }
            // Lets onCompleted proceed, or runs it when it came first. If an exception is thrown
            // above, this is skipped and a deferred onCompleted does not run.
            boolean runCompleted;
            synchronized (lock) {
                eventFinished = true;
                runCompleted = completedPending;
                completedPending = false;
            }
            if (runCompleted)
                onCompleted();
        }catch(Exception e){
            //ignored
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void dismissDialog() {
        if(dialog != null && !activity.isDestroyed()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Leaves spassFingerprint, startTime and the static callback-order flags untouched.
     */
    private void reset() {
        running = false;
        fallbackCalled = false;
        restartPending = false;
        dialog = null;
        dialogParams = null;
        listener = null;
        activity = null;
    }

    private void startIdentify() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    // Set before the library call so isRunning is true while identify runs; both
                    // catches below clear it again through reset.
                    running = true;

                    spassFingerprint.startIdentify(SamsungFingerprintSensor.this);
                    startTime = System.currentTimeMillis();
                }
                catch(SpassInvalidStateException ise){
                    // Invalid-state type 1 is reported as -5212, other types as -5211.
                    running = false;
                    listener.onFingerprintScanError(ise.getType() == 1 ? BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS
                            : BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, ise.getMessage());
                    // On a failed start the dialog is dismissed after the listener hears of the
                    // error, then the state is cleared.
                    dismissDialog();
                    reset();
                }
                catch(IllegalStateException e){
                    // The sensor refused to start, for example while another identify runs.
                    listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE, e.getMessage());
                    dismissDialog();
                    reset();
                }
            }
        });
    }

    public static boolean isSpassAvailable(Context context) throws BiometricSensorSDKException{
        boolean available = false;

        try {
            // The library's unsupported-device exceptions leave available false; a
            // SecurityException becomes PERMISSION_DENIED and anything else INTERNAL_ERROR.
            Spass spass = new Spass();
            spass.initialize(context);
            available = spass.isFeatureEnabled(0);
        } catch (UnsupportedOperationException e) {
            //nothing to do
        } catch (SsdkUnsupportedException e) {
            //nothing to do
        } catch (SecurityException e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED, e);
        }
        catch(Exception e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }

        return available;
    }

    /**
     * Any exception here, including one thrown by isSpassAvailable, is wrapped as INTERNAL_ERROR.
     */
    public static boolean hasRegisteredFingerprint(Context context) throws BiometricSensorSDKException{
        try {
            boolean registered = false;

            if(isSpassAvailable(context)) {
                SpassFingerprint spassFingerprint = new SpassFingerprint(context);
                registered = spassFingerprint.hasRegisteredFinger();
            }

            return registered;
        }
        catch(Exception e) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
        }
    }

    /**
     * Static, so shared by all scans; read and written only inside the lock, and together they
     * order onFinished before onCompleted.
     */
    private static boolean eventFinished = false;
    private static boolean completedPending = false;
    private static Object lock = new Object();
    private static final String defaultFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
}
