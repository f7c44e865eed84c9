package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * The listener interface.
 */
public interface BiometricSensorSDKListener {

    /**
     * Scan succeeded. A matching fingerprint has been found.
     */
    void onFingerprintScanSucceeded();

    /**
     * Scan failed. The fingerprint could not be processed or did not match.
     *
     * @param errorCode           The type of failure (from <code>com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes</code>).
     * @param errorStringResource The message to show.
     */
    void onFingerprintScanFailed(int errorCode, String errorStringResource);

    /**
     * Scan error. The scan has ended.
     *
     * @param errorCode    The error to show (from <code>com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes</code>).
     * @param errorMessage The message to show.
     */
    void onFingerprintScanError(int errorCode, String errorMessage);

    /**
     * Scan cancelled.
     */
    void onFingerprintScanCancelled();

    /**
     * Fallback mechanism activated by the user (if any).
     */
    void onFingerprintFallbackCalled();
}
