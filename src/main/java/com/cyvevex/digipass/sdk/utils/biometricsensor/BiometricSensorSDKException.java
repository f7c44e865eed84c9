package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Exception class.
 */
public class BiometricSensorSDKException extends Exception {

    /**
     * The error code associated with the exception.
     */
    private int errorCode;

    /**
     * The constructor.
     *
     * @param errorCode The errorCode of the exception. See {@link BiometricSensorSDKErrorCodes} for the list of possible error codes.
     */
    public BiometricSensorSDKException(int errorCode) {
        // The cause is null, so getCause returns null for exceptions built from a code alone.
        this(errorCode, null);
    }

    /**
     * The constructor.
     *
     * @param errorCode The error code of the exception. See {@link BiometricSensorSDKErrorCodes} for the list of possible error codes.
     * @param cause     The internal exception.
     */
    public BiometricSensorSDKException(int errorCode, Throwable cause) {
        // The cause is kept for chaining while the SDK error code is carried separately in
        // errorCode.
        super(cause);

        this.errorCode = errorCode;
    }

    /**
     * Gets the error code of this exception.
     *
     * @return The error code of this exception. See {@link BiometricSensorSDKErrorCodes} for the list of possible error codes.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
