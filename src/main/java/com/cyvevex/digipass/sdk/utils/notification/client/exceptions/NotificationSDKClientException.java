package com.cyvevex.digipass.sdk.utils.notification.client.exceptions;

/**
 * Class NotificationSDKClientException. This exception class is thrown by the Notification SDKClient in case of an error.
 */
public class NotificationSDKClientException extends Exception {

	/**
	 * The error code.
	 */
	private int errorCode;

	/**
	 * Real constructor.
	 * 
	 * @param errorCode
	 *            The error code raised by the Notification SDK Client.
	 */
	public NotificationSDKClientException(int errorCode) {
		// Cause is null here, so getCause returns null for these codes.
		this(errorCode, null);
	}

	/**
	 * Real constructor.
	 * 
	 * @param errorCode
	 *            The error code raised by the Notification SDK Client.
	 * @param cause
	 *            The original exception which wrapped.
	 */
	public NotificationSDKClientException(int errorCode, Throwable cause) {
		// The cause is kept so callers can log it, as GcmIntentService does for INTERNAL_ERROR.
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
