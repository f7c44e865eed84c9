package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator;

/**
 * Wrapper around a successful validation.
 *
 */
public class ValidationResponse extends GenericResponse {
	/**
	 * Encryption key for the generation.
	 */
	private byte[] encryptionKey;

	/**
	 * Creates a new instance of <code>ValidationResponse</code> with a return
	 * code, because the operation failed.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public ValidationResponse(int returnCode) {
		// encryptionKey stays null.
		super(returnCode);
	}

	/**
	 * Creates a new instance of <code>ValidationResponse</code> with a return
	 * code, and an internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public ValidationResponse(int returnCode, Throwable cause) {
		// Failure path: the key stays null.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code>ValidationResponse</code> by passing values
	 * directly.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Internal DIGIPASS status during the generation.
	 * @param dynamicVector
	 *            Dynamic vector after generation.
	 * @param attemptLeft
	 *            Number of attempts left.
	 * @param encryptionKey
	 *            Encryption key generated from the validation.
	 * @see GenericResponse#GenericResponse(int, int, byte[],
	 *      int)
	 */
	public ValidationResponse(int returnCode, int status, byte[] dynamicVector,
			int attemptLeft, byte[] encryptionKey) {
		// Base fields are set first; the dynamic vector goes through copyBytes.
		super(returnCode, status, dynamicVector, attemptLeft);

		// The key is passed through copyBytes, as on read.
		this.encryptionKey = OtpGenerator.CodecUtils.copyBytes(encryptionKey);
	}

	/**
	 * Get the encryption key in case of a successful generation.
	 *
	 * @return Encryption key.
	 */
	public byte[] getEncryptionKey() {
		// Each call goes through copyBytes; null when not generated.
		return OtpGenerator.CodecUtils.copyBytes(encryptionKey);
	}
}
