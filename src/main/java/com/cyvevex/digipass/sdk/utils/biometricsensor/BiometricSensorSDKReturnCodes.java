package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Specific return codes from calling the BiometricSensorSDK functions.
 */
public class BiometricSensorSDKReturnCodes {

    /**
     * The fingerprint sensor is unavailable.
     */
    public final static int FINGERPRINT_UNAVAILABLE = -5211;

    /**
     * Too many invalid attempts.
     */
    public final static int TOO_MANY_ATTEMPTS = -5212;

    /**
     * Fingerprint scanning is unable to process the fingerprint (e.g. poor quality). User should repeat fingerprint recognition.
     */
    public final static int UNABLE_TO_PROCESS = -5213;

    /**
     * Scan failed. A non matching fingerprint has been detected.
     */
    public final static int AUTHENTICATION_FAILED = -5214;

    /**
     * User did not put his finger on the scanner in time.
     */
    public final static int TIMEOUT = -5215;
}
