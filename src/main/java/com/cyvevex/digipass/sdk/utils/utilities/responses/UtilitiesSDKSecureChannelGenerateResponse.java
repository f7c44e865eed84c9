package com.cyvevex.digipass.sdk.utils.utilities.responses;

/**
 * Result of generating a Secure Channel message: a return code (0 on success) and the generated
 * hexadecimal message.
 */
public class UtilitiesSDKSecureChannelGenerateResponse {

	private final int returnCode;

	private final String message;

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode) {
		// The message stays null, as on a non-zero return code.
		this(returnCode, null);
	}

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String message) {
		this.returnCode = returnCode;
		this.message = message;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/** The generated message, hexadecimal. */
	public String getMessage() {
		return message;
	}
}
