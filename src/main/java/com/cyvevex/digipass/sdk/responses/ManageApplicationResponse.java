package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator;

/**
 * Wrapper around the result of a change of an application.
 *
 */
public class ManageApplicationResponse extends DigipassResponse {
	/**
	 * Dynamic vector, if the operation is successful.
	 */
	private byte[] dynamicVector;

	/**
	 * Creates a new instance of the response.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public ManageApplicationResponse(int returnCode) {
		// The dynamic vector stays null, which the getter doc ties to a failed operation.
		super(returnCode);
	}

	/**
	 * Creates a new instance with an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public ManageApplicationResponse(int returnCode, Throwable cause) {
		// Failure path: the vector stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>ManageApplicationResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param dynamicVector
	 *            Dynamic vector after the operation.
	 */
	public ManageApplicationResponse(int returnCode, byte[] dynamicVector) {
		// Only the return code goes to the base class; this class keeps its own vector field.
		super(returnCode);

		// Passed through copyBytes, as on read.
		this.dynamicVector = OtpGenerator.CodecUtils.copyBytes(dynamicVector);
	}

	/**
	 * Gets the dynamic vector after the operation. It will be <code>null</code>
	 * if the operation has failed.
	 *
	 * @return Dynamic vector processed from the operation.
	 */
	public byte[] getDynamicVector() {
		// null when the operation failed.
		return OtpGenerator.CodecUtils.copyBytes(dynamicVector);
	}
}
