/*
 * Error codes returned by WBCSDKException.getErrorCode, all negative from -5550 to -5557. The
 * private constructor keeps the class from being instantiated, and INTERNAL_ERROR covers any
 * failure without a more specific code.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

public final class WBCSDKErrorCodes {
	private WBCSDKErrorCodes() {
	}

	public static final int INTERNAL_ERROR = -5550;

	public static final int CRYPTO_MECHANISM_INVALID = -5551;
	public static final int CRYPTO_MODE_INVALID = -5552;
	public static final int WBCSDK_TABLES_INVALID = -5553;
	public static final int INITIAL_VECTOR_NULL = -5554;
	public static final int INITIAL_VECTOR_INCORRECT_LENGTH = -5555;
	public static final int INPUT_DATA_NULL = -5556;
	public static final int INPUT_DATA_INCORRECT_LENGTH = -5557;
}
