package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * This exception is thrown when an error occurs during client score
 * accomplishment.
 */
public class ClientScoreSDKException extends Exception {

	/**
	 * Structure to get error code and sdk embedded cause
	 */
	private int errorCode;
	/**
	 * Kept here rather than passed to the superclass, so getCause answers from this field.
	 */
	private Throwable cause;

	/**
	 * Creates a new instance of {@code ClientScoreSDKException} class.
	 * @param errorCode Client score sdk error code
	 */
	protected ClientScoreSDKException(final int errorCode) {
		// A null cause means the error comes from validation and no underlying exception exists.
		this(errorCode, null);
	}

	/**
	 * Creates a new instance of {@code ClientScoreSDKException} class.
	 * @param errorCode Client score sdk error that occurred.
	 * @param cause Embedded exception
	 */
	protected ClientScoreSDKException(final int errorCode, final Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
	}

	/**
	 * Returns the client score sdk error code.
	 * @return the client score sdk error code.
	 */
	public int getErrorCode() { return errorCode; }

	/**
	 * Returns the exception embedded cause.
	 * @return the exception embedded cause.
	 */
	public Throwable getCause() { return cause; }
}
