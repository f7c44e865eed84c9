package com.cyvevex.digipass.sdk.responses;

/**
 * Wrapper to hold data output from the generation of a derivation code.
 *
 */
public class GenerateDerivationCodeResponse extends GenericResponse {
	/**
	 * Derivation code generated.
	 */
	private String derivationCode;

	/**
	 * Creates a new instance with a code from the result of the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public GenerateDerivationCodeResponse(int returnCode) {
		// derivationCode stays null.
		super(returnCode);
	}

	/**
	 * Creates a new instance with a return code and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public GenerateDerivationCodeResponse(int returnCode, Throwable cause) {
		// Failure path: derivationCode stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>GenerateDerivationCodeResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Internal DIGIPASS status during the generation.
	 * @param dynamicVector
	 *            Dynamic vector after generation.
	 * @param attemptLeft
	 *            Number of attempts left.
	 * @param derivationCode
	 *            Derivation code provided if the generation is OK.
	 * @see GenericResponse#GenericResponse(int, int, byte[],
	 *      int)
	 */
	public GenerateDerivationCodeResponse(int returnCode, int status,
			byte[] dynamicVector, int attemptLeft, String derivationCode) {
		// The dynamic vector is handled by GenericResponse through copyBytes.
		super(returnCode, status, dynamicVector, attemptLeft);

		// The string is stored as given and may be null.
		this.derivationCode = derivationCode;
	}

	/**
	 * Gets the derivation code.
	 *
	 * @return Derivation code generated.
	 */
	public String getDerivationCode() {
		// null for responses built with the shorter constructors.
		return derivationCode;
	}
}
