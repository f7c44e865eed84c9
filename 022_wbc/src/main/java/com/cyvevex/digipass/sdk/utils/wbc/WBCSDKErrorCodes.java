package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * Error codes run from -5550 to -5557 and are distinct from the UtilitiesSDK return codes (-42xx)
 * that WBCSDK maps onto them. Callers should compare against these constants rather than the raw
 * values, and a new code must not reuse an existing value.
 */
public class WBCSDKErrorCodes {

	/**
	 * This constant indicates that an internal error occurred in the WBCSDK.
     * It can normally only occur because of a corrupted WBCSDK library, or a
     * non-supported environment.
     */
	public static final int INTERNAL_ERROR				= -5550;

	/**
	 * This constant indicates that the crypto mechanism passed to the method is invalid.
     * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int CRYPTO_MECHANISM_INVALID	= -5551;

	/**
	 * This constant indicates that the crypto mode passed to the method is invalid.
	 * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int CRYPTO_MODE_INVALID			= -5552;

	/**
	 * This constant indicates that the WBCSDKTables object passed to the method is invalid.
	 * It can either be null or does not contain valid white-box cryptography tables.
     */
	public static final int WBCSDK_TABLES_INVALID		= -5553;

	/**
	 * This constant indicates that the initialization vector passed to the method is invalid.
	 * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int INITIAL_VECTOR_NULL			= -5554;

	/**
	 * This constant indicates that the initialization vector passed to the method is invalid.
	 * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int INITIAL_VECTOR_INCORRECT_LENGTH = -5555;

	/**
	 * This constant indicates that the data passed to the method is invalid.
	 * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int INPUT_DATA_NULL				= -5556;

	/**
	 * This constant indicates that the data passed to the method is invalid.
	 * It can normally only occur in case of an invalid call to a method of the WBCSDK class.
     */
	public static final int INPUT_DATA_INCORRECT_LENGTH = -5557;

}
