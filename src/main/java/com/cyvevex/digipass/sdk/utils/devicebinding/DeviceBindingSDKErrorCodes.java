package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * List of error codes that can be thrown by {@link DeviceBindingSDK#getDeviceFingerprint(String, android.content.Context)} 
 */
public class DeviceBindingSDKErrorCodes {
	///////////////////////
	// Error codes list  //
	///////////////////////
	
    /**
     * Error code when an internal error occurs 
     **/
	public static final int INTERNAL_ERROR = -4400;	
	
    /**
     * Error code received when a null {@code Context} is provided
     **/
	public static final int CONTEXT_NULL = -4401;	

    /**
     * Error code received when the given {@code Context} does not give access to the needed permissions
     **/
	public static final int PERMISSION_DENIED = -4402;	
}
