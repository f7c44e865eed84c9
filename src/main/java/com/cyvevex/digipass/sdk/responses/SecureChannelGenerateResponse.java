package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Wrapper around the result of the generation of a secure channel message.
 */
public class SecureChannelGenerateResponse extends DigipassResponse {
	/**
	 * Generated message.
	 */
	private SecureChannelMessage secureChannelMessage;

	/**
	 * Creates an instance of <code>SecureChannelGenerateResponse</code> from the
	 * result of the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public SecureChannelGenerateResponse(int returnCode) {
		// The message stays null.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>SecureChannelGenerateResponse</code>.
	 *
	 * @param returnCode          Result of the operation.
	 * @param secureChannelMessage Generated secure channel message.
	 */
	public SecureChannelGenerateResponse(int returnCode, SecureChannelMessage secureChannelMessage) {
		// Success constructor; the cause stays null.
		super(returnCode);

		// Stores the reference; the message object is not copied here.
		this.secureChannelMessage = secureChannelMessage;
	}

	/**
	 * Creates an instance of <code>SecureChannelGenerateResponse</code> with a
	 * return code and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public SecureChannelGenerateResponse(int returnCode, Throwable cause) {
		// Failure path: the message stays null.
		super(returnCode, cause);
	}

	/**
	 * Get the secure channel message
	 *
	 * @return generated secure channel message
	 */
	public SecureChannelMessage getSecureChannelMessage() {
		// null for the failure constructors.
		return secureChannelMessage;
	}
}
