/*
 * Contract the fingerprint dialog relies on: its buttons call dismissDialog and requestFallback,
 * its teardown calls cancel, and its onResume checks isRunning.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

@Deprecated
public interface FingerprintController {
    /**
     * A null dialogParams means scanning without a dialog, which is what the two-argument form
     * does in FingerprintAuthenticator.
     */
    void startAuthentication(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams);
    void startAuthentication(BiometricSensorSDKListener listener, Activity from);
    void cancel();
    void requestFallback();
    boolean isRunning();
    void dismissDialog();
}
