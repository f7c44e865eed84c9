/*
 * Carries one numeric code from GeolocationSDKErrorCodes out of the SDK; the message shows only
 * that code, and the cause is the wrapped exception or a fresh empty Throwable.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Public exception of the Geolocation SDK.
 * 
 *
 */
public class GeolocationSDKException extends Exception 
{

	private int errorCode;

	protected GeolocationSDKException( int errorCode )
	{
		// Passes an empty Throwable so getCause is non-null even for code-only errors.
		this( errorCode, new Throwable() );
	}

	protected GeolocationSDKException( int errorCode, Throwable cause )
	{
		super( cause );
		this.errorCode = errorCode;
	}

	/**
	 * @return One of the {@link GeolocationSDKErrorCodes}.
	 */
	public int getErrorCode()
	{
		return this.errorCode;
	}
	
	@Override
	public String getMessage()
	{
		return "ErrorCode=" + this.errorCode;
	}

	@Override
	public Throwable getCause()
	{
		return super.getCause();
	}
}
