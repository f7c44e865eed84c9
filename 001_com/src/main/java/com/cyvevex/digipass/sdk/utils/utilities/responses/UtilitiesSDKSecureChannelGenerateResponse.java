package com.cyvevex.digipass.sdk.utils.utilities.responses;

/**
 * Result of generating a Secure Channel message: a return code (0 on success), the generated
 * hexadecimal message, or the internal cause of a failure.
 */
public class UtilitiesSDKSecureChannelGenerateResponse {

	private final int returnCode;

	private final String message;

	private final Throwable cause;

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode) {
		this(returnCode, null, null);
	}

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String message) {
		this(returnCode, message, null);
	}

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, Throwable cause) {
		this(returnCode, null, cause);
	}

	private UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String message, Throwable cause) {
		this.returnCode = returnCode;
		this.message = message;
		this.cause = cause;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/** The generated message, hexadecimal. */
	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}
}
