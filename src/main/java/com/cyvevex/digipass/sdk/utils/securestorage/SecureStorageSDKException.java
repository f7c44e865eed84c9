package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * Exception class for {@link SecureStorageSDK}
 * 
 */
public class SecureStorageSDKException extends Exception {
	
	private int errorCode;
	
	/**
	 * Constructor of the Secure Storage SDK Exception class
	 * 
	 * @param errorCode The error code corresponding to the error
	 */
	public SecureStorageSDKException(int errorCode) {
		// An empty Throwable is always set, so getCause is never null for this constructor.
		this(errorCode, new Throwable());
	}

	/**
	 * Constructor of the Secure Storage SDK Exception class
	 * 
	 * @param errorCode The error code corresponding to the error
	 * @param cause The error cause
	 */
	public SecureStorageSDKException(int errorCode, Throwable cause) {
		// Exception(Throwable) takes the cause's toString as its message.
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code 
	 * 
	 * @return The error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
}
