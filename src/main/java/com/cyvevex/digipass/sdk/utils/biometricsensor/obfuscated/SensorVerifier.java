package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

/**
 * Represents a fingerprint verification object.
 */
public interface SensorVerifier {

    /**
     * Starts the callback that will listen for the user fingerprint scan.
     *
     * @param listener      The listener that will be called to communicate the outcome of the scan.
     * @param activity      The activity to use.
     * @param dialogParams The parameters to use to build the dialog.
     */
    void start(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams);

    /**
     * Starts the callback that will listen for the user fingerprint scan.
     *
     * @param listener The listener that will be called to communicate the outcome of the scan.
     * @param activity The activity to use.
     */
    void start(BiometricSensorSDKListener listener, Activity activity);

    /**
     * Stops the callback that will listen for the user fingerprint scan.
     */
    void stop();

    /**
     * Tells if the scan is started.
     *
     * @return True (scan is running) or false.
     */
    boolean isRunning();

    /**
     * Method to call when the user wants to use the fallback mechanism.
     */
    void fallback();

    /**
     * Dismisses the dialog of the scan.
     */
    void dismissDialog();
}
