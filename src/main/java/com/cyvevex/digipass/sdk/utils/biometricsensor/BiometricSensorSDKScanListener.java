package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * The listener interface of the biometric prompt.
 */
public interface BiometricSensorSDKScanListener {

    /**
     * Scan succeeded.
     */
    void onBiometryScanSucceeded();

    /**
     * Scan failed. The biometry did not match; the prompt goes on.
     *
     * @param errorCode    The type of failure.
     * @param errorMessage The message to show.
     */
    void onBiometryScanFailed(int errorCode, String errorMessage);

    /**
     * Scan error. The scan has ended.
     *
     * @param errorCode    The error code.
     * @param errorMessage The message to show.
     */
    void onBiometryScanError(int errorCode, String errorMessage);

    /**
     * Scan cancelled.
     */
    void onBiometryScanCancelled();

    /**
     * The negative button of the prompt has been clicked.
     */
    void onBiometryNegativeButtonClicked();
}
