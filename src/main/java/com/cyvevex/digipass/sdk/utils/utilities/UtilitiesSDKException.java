/*
 * Checked exception that carries a Utilities SDK return code. Its message is "Utilities SDK error
 * " followed by the code, e.g. "Utilities SDK error -3".
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Exception carrying a Utilities SDK return code.
 */
public class UtilitiesSDKException extends Exception {

	private final int returnErrorCode;

	public UtilitiesSDKException(int returnErrorCode) {
		// Passing a null cause means getCause() returns null.
		this(returnErrorCode, null);
	}

	public UtilitiesSDKException(int returnErrorCode, Throwable cause) {
		super("Utilities SDK error " + returnErrorCode, cause);
		this.returnErrorCode = returnErrorCode;
	}

	public int getReturnErrorCode() {
		return returnErrorCode;
	}
}
