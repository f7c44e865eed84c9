/*
 * Result of a Secure Channel parse. Each public constructor sets either the message, the cause, or
 * neither, so at most one of them is non-null. This class is not a Throwable: getCause is a plain
 * getter for the stored failure.
 */
package com.cyvevex.digipass.sdk.utils.utilities.responses;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Result of parsing a Secure Channel message: a return code (0 on success), the parsed message,
 * or the internal cause of a failure.
 */
public class UtilitiesSDKSecureChannelParseResponse {

	private final int returnCode;

	private final UtilitiesSDKSecureChannelMessage message;

	private final Throwable cause;

	public UtilitiesSDKSecureChannelParseResponse(int returnCode) {
		// A response built from the code alone has both the message and the cause null.
		this(returnCode, null, null);
	}

	public UtilitiesSDKSecureChannelParseResponse(int returnCode, UtilitiesSDKSecureChannelMessage message) {
		this(returnCode, message, null);
	}

	public UtilitiesSDKSecureChannelParseResponse(int returnCode, Throwable cause) {
		this(returnCode, null, cause);
	}

	/**
	 * All three public constructors delegate here, so the fields are set in this one place only.
	 */
	private UtilitiesSDKSecureChannelParseResponse(int returnCode, UtilitiesSDKSecureChannelMessage message, Throwable cause) {
		this.returnCode = returnCode;
		this.message = message;
		this.cause = cause;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public UtilitiesSDKSecureChannelMessage getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}
}
