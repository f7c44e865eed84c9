package com.cyvevex.digipass.sdk.responses;

/**
 * Wrapper around the result of the decryption of a secure channel message.
 */
public class SecureChannelDecryptionResponse extends DigipassResponse {
	/**
	 * Message body in plain text.
	 */
	private String messageBody;

	/**
	 * Creates an instance of <code>SecureChannelDecryptionResponse</code> from the
	 * result of the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public SecureChannelDecryptionResponse(int returnCode) {
		// messageBody stays null.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>SecureChannelDecryptionResponse</code> with a
	 * return code and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public SecureChannelDecryptionResponse(int returnCode, Throwable cause) {
		// Failure path: messageBody stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>SecureChannelDecryptionResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param messageBody
	 *            Message body in plain text.
	 */
	public SecureChannelDecryptionResponse(int returnCode, String messageBody) {
		// The cause stays null.
		super(returnCode);

		// Plain text is stored as given.
		this.messageBody = messageBody;
	}

	/**
	 * Get the message body
	 *
	 * @return Message body in plain text.
	 */
	public String getMessageBody() {
		// null unless the success constructor was used.
		return messageBody;
	}
}
