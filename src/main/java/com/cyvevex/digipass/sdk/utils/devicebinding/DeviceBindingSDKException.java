package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * Exception class for {@link DeviceBindingSDK}
 * 
 */
public class DeviceBindingSDKException extends Exception {
	
	private int errorCode;
	
	/**
	 * Constructor of the Device Binding SDK Exception class
	 * 
	 * @param errorCode The error code corresponding to the error (constants are listed in {@link DeviceBindingSDKErrorCodes})
	 */
	public DeviceBindingSDKException(int errorCode) {
		// A fresh Throwable is passed as the cause, so getCause() is never null even without a
		// real cause.
		this(errorCode, new Throwable());
	}

	/**
	 * Constructor of the Device Binding SDK Exception class
	 * 
	 * @param errorCode The error code corresponding to the error (constants are listed in {@link DeviceBindingSDKErrorCodes})
	 * @param cause The error cause
	 */
	public DeviceBindingSDKException(int errorCode, Throwable cause) {
		super(cause);
		// errorCode is set only here and has no setter, so it stays fixed after construction.
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code 
	 * 
	 * @return The error code from {@link DeviceBindingSDKErrorCodes}
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
}
