package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Error codes that can be returned when calling the BiometricSensorSDK functions.
 */
public class BiometricSensorSDKErrorCodes {

    /**
     * An internal error has occurred.
     */
    public final static int INTERNAL_ERROR = -5200;

    /**
     * An invalid dialog parameter value has been provided.
     */
    public final static int DIALOG_PARAM_INVALID = -5203;

    /**
     * Dialog parameters are null and where required.
     */
    public final static int DIALOG_PARAMS_NULL = -5204;

    /**
     * Activity is null.
     */
    public final static int ACTIVITY_NULL = -5205;

    /**
     * Listener is null.
     */
    public final static int LISTENER_NULL = -5206;

    /**
     * Fingerprint is not usable (no enrolled fingerprint or no adequate hardware).
     */
    public final static int FINGERPRINT_NOT_USABLE = -5207;

    /**
     * The USE_FINGERPRINT permission has not been granted.
     */
    public final static int PERMISSION_DENIED = -5208;

    /**
     * A scan is already in progress.
     */
    public final static int SCAN_ALREADY_RUNNING = -5209;
}
