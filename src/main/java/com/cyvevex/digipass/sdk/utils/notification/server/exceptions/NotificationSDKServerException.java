package com.cyvevex.digipass.sdk.utils.notification.server.exceptions;

/**
 * Class NotificationSDKServerException. This exception class is thrown by the Notification SDK for servers in case of an error.
 */
public class NotificationSDKServerException extends Exception {

    /**
     * The error code.
     */
    private final int errorCode;

    /**
     * Real constructor.
     *
     * @param errorCode The error code raised by the Notification SDK for servers.
     */
    public NotificationSDKServerException(int errorCode) {
        // With a null cause, getCause() and getMessage() both return null.
        this(errorCode, null);
    }

    /**
     * Real constructor.
     *
     * @param errorCode The error code raised by the Notification SDK for servers.
     * @param cause The original exception which is wrapped.
     */
    public NotificationSDKServerException(int errorCode, Throwable cause) {
        // With a non-null cause, Throwable also sets the message to cause.toString().
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Get the error code.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
