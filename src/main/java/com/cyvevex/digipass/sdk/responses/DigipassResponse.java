package com.cyvevex.digipass.sdk.responses;

/**
 * Base response for most of the operations of the SDK. Contains a numeric value
 * with the result of the operation, as well as an optional exception that
 * happened during the computation if needed.
 *
 */
public class DigipassResponse {
	/**
	 * Return code representing the result of the operation.
	 */
	private int returnCode;
	/**
	 * Internal cause of the failure, if any.
	 */
	private Throwable cause;

	/**
	 * Creates a new response with a return code.
	 * 
	 * @param returnCode
	 *            Result of the operation.
	 */
	public DigipassResponse(int returnCode) {
		// The cause stays null on this path, so getCause returning null does not imply success.
		this.returnCode = returnCode;
	}

	/**
	 * Creates a new response with a return code and the cause.
	 * 
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public DigipassResponse(int returnCode, Throwable cause) {
		// Used by failures that carry an underlying throwable.
		this.returnCode = returnCode;
		this.cause = cause;
	}

	/**
	 * Gets the return code.
	 * 
	 * @return the return code.
	 */
	public int getReturnCode() {
		// The sole outcome indicator here; subclasses leave payload fields null or 0 when the
		// operation failed.
		return this.returnCode;
	}

    /**
     * Gets the cause of the exception.
     */
	public Throwable getCause() {
		// null when built without a cause. This getter does not come from Throwable;
		// DigipassResponse is not an exception type.
		return this.cause;
	}
}
