package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Wrapper around the result of the parsing of a secure channel message.
 */
public class SecureChannelParseResponse extends DigipassResponse {
	/**
	 * Parsed message.
	 */
	private SecureChannelMessage message;

	/**
	 * Creates an instance of <code>SecureChannelParseResponse</code> from the
	 * result of the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public SecureChannelParseResponse(int returnCode) {
		// The message stays null.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>SecureChannelParseResponse</code>.
	 *
	 * @param returnCode          Result of the operation.
	 * @param message Parsed secure channel message.
	 */
	public SecureChannelParseResponse(int returnCode, SecureChannelMessage message) {
		// The cause stays null on this path.
		super(returnCode);
		// Stores the reference as given.
		this.message = message;
	}

	/**
	 * Creates an instance of <code>SecureChannelParseResponse</code> with a
	 * return code and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public SecureChannelParseResponse(int returnCode, Throwable cause) {
		// Failure path: the message stays null.
		super(returnCode, cause);
	}

	/**
	 * Get the secure channel message
	 *
	 * @return parsed secure channel message
	 */
	public SecureChannelMessage getMessage() {
		// null unless the success constructor was used.
		return this.message;
	}

}
