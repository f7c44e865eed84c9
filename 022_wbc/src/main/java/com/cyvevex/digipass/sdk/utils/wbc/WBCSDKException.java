package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * [SDK API] (v4.x) This class is the form of exceptions in case the execution is unsuccessful.
 */
public class WBCSDKException extends Exception {

	/**
	 * An integer representing the error code in case the execution is unsuccessful.
	 * This value can be one of the values defined in the {@link WBCSDKErrorCodes} class.
	 */
	private int 	errorCode;
	/**
	 * An (optional) {@link Throwable} cause of the thrown {@link WBCSDKException}.
	 */
	private Throwable cause;

	/**
	 * Default constructor
	 *
	 * @param errorCode
	 * 		The error's code
	 */
	public WBCSDKException(final int errorCode) {
		// A null cause is passed on, so getCause() returns null for exceptions built with only a
		// code.
		this(errorCode, null);
	}

	/**
	 * Default constructor, including a {@link Throwable} cause.
	 * @param errorCode
	 * 		The error's code
	 * @param cause
	 * 		The cause
	 */
	public WBCSDKException(final int errorCode, final Throwable cause) {
		// The cause is kept in this field, not passed to the Exception constructor, so getCause()
		// is overridden to return it.
		this.cause = cause;
		this.errorCode = errorCode;
	}

    /**
     * [SDK API] (v4.x) This method returns an integer representing the error code.
     *
     * @return An integer representing the error code in case the execution is unsuccessful.
     */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * This override is needed because the superclass cause is never set and would otherwise read
	 * as null.
	 */
	@Override
	public Throwable getCause() {
		return cause;
	}
}
