package com.cyvevex.digipass.sdk.responses;

/**
 * Data wrapper around result of activation.
 *
 */
public class MultiDeviceLicenseActivationResponse extends ActivationResponse {

	/**
	 * null unless the full constructor was used.
	 */
	private String deviceCode;
	
	/**
	 * Simple instance instantiation with the return code.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public MultiDeviceLicenseActivationResponse(int returnCode) {
		// The static vector, dynamic vector and device code all stay null.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>MultiDeviceLicenseActivationResponse</code> with an internal
	 * cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public MultiDeviceLicenseActivationResponse(int returnCode, Throwable cause) {
		// Failure path with a cause.
		super(returnCode, cause);
	}

	/**
	 * Creates an instance of <code> MultiDeviceLicenseActivationResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param status
	 *            Status after operation.
	 * @param staticVector Vector built from the license input
	 * @param dynamicVector
	 *            Dynamic vector after operation.
	 * @param deviceCode
	 *            Device code.
	 *
	 */
	public MultiDeviceLicenseActivationResponse(int returnCode, int status, byte[] staticVector,
			byte[] dynamicVector, String deviceCode) {
		// attemptLeft is always 0 on this path.
		super(returnCode, status, dynamicVector, 0);
		// Uses the inherited setter, so the static vector goes through copyBytes.
		super.setStaticVector(staticVector);
		// Stored as given.
		this.deviceCode = deviceCode;
	}

	/**
	 * null for the failure constructors.
	 */
	public String getDeviceCode() {
		return deviceCode;
	}
}
