/*
 * Adapts a SensorVerifier to the BiometricDialogFragment base by handing it an anonymous
 * BiometricDialogCallback. Each callback method forwards to exactly one verifier method, so the
 * dialog's start, cancel, fallback, running-state and dismiss requests all reach that single
 * verifier.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

/**
 * The dialog of a {@link SensorVerifier}: the same dialog as {@link BiometricDialogFragment}, driving the verifier.
 */
public class FingerprintDialog extends BiometricDialogFragment {

    /**
     * Passes no callback to the base class, so an instance made this way has no verifier attached.
     */
    public FingerprintDialog() {
        // Empty constructor is required for DialogFragment
    }

    public FingerprintDialog(final SensorVerifier verifier, final BiometricSensorSDKDialogParams params) {
        // Captures verifier for the callback; the params given here go to the base class, while
        // startVerification receives its own params at call time.
        super(new BiometricDialogCallback() {
            @Override
            public void startVerification(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams) {
                verifier.start(listener, activity, dialogParams);
            }

            @Override
            public void startVerification(BiometricSensorSDKListener listener, Activity activity) {
                verifier.start(listener, activity);
            }

            @Override
            public void cancelVerification() {
                // Cancelling maps to verifier.stop().
                verifier.stop();
            }

            @Override
            public void onFallbackRequested() {
                verifier.fallback();
            }

            @Override
            public boolean isRunning() {
                return verifier.isRunning();
            }

            @Override
            public void dismissDialog() {
                verifier.dismissDialog();
            }
        }, params);
    }
}
