package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator;

/**
 * Wrapper around the generic result of an operation.
 *
 */
public class GenericResponse extends DigipassResponse {
	/**
	 * DIGIPASS status after the generation.
	 */
	private int status;
	/**
	 * DIGIPASS dynamic vector after the generation.
	 */
	private byte[] dynamicVector;
	/**
	 * Number of attempts left to run the desired operation before errors are
	 * generated.
	 */
	private int attemptLeft;

	/**
	 * Creates a new response from the result of the operation.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public GenericResponse(int returnCode) {
		// status and attemptLeft are 0 and dynamicVector is null.
		super(returnCode);
	}

	/**
	 * Creates a new response with an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public GenericResponse(int returnCode, Throwable cause) {
		// Failure path with a cause; the vector stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates a new response.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Status after operation.
	 * @param dynamicVector
	 *            Dynamic vector after operation.
	 */
	public GenericResponse(int returnCode, int status, byte[] dynamicVector) {
		// Delegates with attemptLeft fixed at 0.
		this(returnCode, status, dynamicVector, 0);
	}

	/**
	 * Creates a new response.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Status after operation.
	 * @param dynamicVector
	 *            Dynamic vector after operation.
	 * @param attemptLeft
	 *            Attempt left to run the desired operation before the
	 *            password/activation code is rejected.
	 */
	public GenericResponse(int returnCode, int status, byte[] dynamicVector,
			int attemptLeft) {
		// The cause is always null on this path.
		super(returnCode);

		// Stored as an int; DigipassPropertiesResponse keeps its status as a byte.
		this.status = status;
		// Passed through copyBytes, as getDynamicVector is.
		this.dynamicVector = OtpGenerator.CodecUtils.copyBytes(dynamicVector);
		// Per the getter doc, 0 once the device is locked; the 3-argument constructor also yields
		// 0.
		this.attemptLeft = attemptLeft;
	}

	/**
	 * Gets the DIGIPASS status after the operation.
	 *
	 * @return The DIGIPASS status.
	 */
	public int getStatus() {
		// 0 if built with the return-code-only constructors.
		return status;
	}

	/**
	 * Gets the Dynamic Vector. This value will have to be stored and used at
	 * the next operation.
	 *
	 * @return Dynamic Vector. This value will have to be stored and used at the
	 *         next operation.
	 */
	public byte[] getDynamicVector() {
		// The caller must store this and pass it to the next operation.
		return OtpGenerator.CodecUtils.copyBytes(dynamicVector);
	}

	/**
	 * Gets the number of attempts left on the DIGIPASS. This parameter
	 * indicates the number of attempts left to run the desired operation before
	 * the password/activation code is definitively rejected. This parameter
	 * will always return 0 once the DIGIPASS has been locked.
	 *
	 * @return Number of attempts left.
	 */
	public int getAttemptLeft() {
		// 0 also results from the constructors that do not take the count.
		return attemptLeft;
	}

	/**
	 * Sets a new dynamic vector.
	 *
	 * @param dynamicVector
	 *            new dynamic vector.
	 */
	public void setDynamicVector(byte[] dynamicVector) {
		// Stored directly, without the copyBytes step the constructor uses.
		this.dynamicVector = dynamicVector;
	}
}
