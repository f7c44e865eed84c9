package com.cyvevex.digipass.sdk.responses;

/**
 * Response of a challenge-response generation request.
 *
 */
public class CryptoResponse extends DigipassResponse {
	/**
	 * Output data result.
	 */
	private byte[] outputData;

	/**
	 * Creates an instance of <code>CryptoResponse</code> with a result code.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public CryptoResponse(int returnCode) {
		// Only the return code is set; getOutputData returns null for a response built this way.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>CryptoResponse</code> with an internal
	 * cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public CryptoResponse(int returnCode, Throwable cause) {
		// Failure path: the cause is kept and outputData stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>CryptoResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param outputData
	 *            Result of the generation.
	 */
	public CryptoResponse(int returnCode, byte[] outputData) {
		super(returnCode);

		// The caller's array reference is stored as given, and getOutputData returns that same
		// reference.
		this.outputData = outputData;
	}

	/**
	 * Gets the result of the generation.
	 *
	 * @return Result of the generation.
	 */
	public byte[] getOutputData() {
		// Returns the stored reference directly, with no copyBytes step, unlike the vector getters
		// in the other responses.
		return outputData;
	}
}
