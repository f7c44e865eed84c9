package com.cyvevex.digipass.sdk.responses;

/**
 * Wrapper around the result of a OTP generation request.
 *
 */
public class GenerationResponse extends GenericResponse {
	/**
	 * null on failure, per the constructor doc.
	 */
	private String response;
	/**
	 * null on failure or when no host code is configured.
	 */
	private String hostCode;

	/**
	 * Creates an instance of <code>GenerationResponse</code> from the result of
	 * the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public GenerationResponse(int returnCode) {
		// response and hostCode stay null.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>GenerationResponse</code> with a return code
	 * and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public GenerationResponse(int returnCode, Throwable cause) {
		// Failure path: no OTP and no host code.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>GenerationResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Internal DIGIPASS status during the generation.
	 * @param dynamicVector
	 *            Dynamic vector after generation.
	 * @param attemptLeft
	 *            Number of attempts left.
	 * @param response
	 *            Generated OTP response. <code>null</code> if the generation
	 *            failed.
	 * @param hostCode
	 *            Generated host code. <code>null</code> if the generation failed or
	 *            no host code is configured.
	 * @see GenericResponse#GenericResponse(int, int, byte[],
	 *      int)
	 */
	public GenerationResponse(int returnCode, int status, byte[] dynamicVector,
			int attemptLeft, String response, String hostCode) {
		// Base fields are set first; the dynamic vector goes through copyBytes.
		super(returnCode, status, dynamicVector, attemptLeft);

		// Stored as given; null is allowed.
		this.response = response;
		// Stored as given; null is allowed.
		this.hostCode = hostCode;
	}

	/**
	 * Gets the generated OTP response.
	 *
	 * @return Generated OTP response. <code>null</code> if the generation
	 *         failed.
	 */
	public String getResponse() {
		// null on failure.
		return response;
	}

    /**
     * Gets the generated host code.
     *
     * @return Generated host code. <code>null</code> if the generation failed or no host code is configured.
     */
	public String getHostCode() {
		// null is also returned when no host code is configured, not only on failure.
		return hostCode;
	}
}
