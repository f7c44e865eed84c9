package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a Utilities SDK crypto operation: a return code (0 on success) and the output data.
 */
public class UtilitiesSDKCryptoResponse {

	private final int returnCode;

	private final byte[] outputData;

	public UtilitiesSDKCryptoResponse(int returnCode) {
		// getOutputData then returns null, as on a failure code.
		this(returnCode, null);
	}

	public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
		this.returnCode = returnCode;
		// The array is stored as given, not copied, so the caller and the response share it.
		this.outputData = outputData;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public byte[] getOutputData() {
		return outputData;
	}
}
