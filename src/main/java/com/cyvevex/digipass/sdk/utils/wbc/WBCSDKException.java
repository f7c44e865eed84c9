/*
 * Checked exception that carries one WBCSDKErrorCodes value and an optional cause. getErrorCode
 * and getReturnErrorCode return the same stored code.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

public class WBCSDKException extends Exception {
	private int errorCode;
	private Throwable cause;

	public WBCSDKException(int errorCode) {
		this(errorCode, null);
	}

	public WBCSDKException(int errorCode, Throwable cause) {
		this.cause = cause;
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getReturnErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the stored field, since the constructors keep the cause here instead of passing it
	 * to Exception.
	 */
	@Override
	public Throwable getCause() {
		return this.cause;
	}
}
