package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator;

/**
 * Data wrapper around result of activation.
 *
 */
public class ActivationResponse extends GenericResponse {
	/**
	 * Static vector generated during activation.
	 */
	private byte[] staticVector;

	/**
	 * Simple instance instantiation with the return code.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public ActivationResponse(int returnCode) {
		// Only the return code is set; the static vector stays null until setStaticVector is
		// called.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>ActivationResponse</code> with an internal
	 * cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public ActivationResponse(int returnCode, Throwable cause) {
		// Used on failure: the cause is kept for the caller and the static vector stays null.
		super(returnCode, cause);
	}

	/**
	 * Simple instance instantiation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Internal DIGIPASS status during the generation.
	 * @param dynamicVector
	 *            Dynamic vector after generation.
	 * @param attemptLeft
	 *            Number of attempts left.
	 * @see GenericResponse#GenericResponse(int, int, byte[], int)
	 */
	public ActivationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft) {
		// Status, dynamic vector and attempt count go to GenericResponse; the static vector is not
		// part of this constructor and must be set afterwards.
		super(returnCode, status, dynamicVector, attemptLeft);
	}

	/**
	 * Gets the static vector.
	 *
	 * @return Static vector.
	 */
	public byte[] getStaticVector() {
		// Each read goes through OtpGenerator.CodecUtils.copyBytes, as the write does, so
		// getter and setter handle the array the same way.
		return OtpGenerator.CodecUtils.copyBytes(this.staticVector);
	}

	/**
	 * Sets the static vector of the response.
	 *
	 * @param staticVector
	 *            Static vector.
	 */
	public void setStaticVector(byte[] staticVector) {
		// The value is passed through copyBytes before it is stored, matching getStaticVector.
		this.staticVector = OtpGenerator.CodecUtils.copyBytes(staticVector);
	}
}
