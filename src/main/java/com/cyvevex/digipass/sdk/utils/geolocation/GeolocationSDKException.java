package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Main Geolocation SDK exception. It makes it possible to get specific information on why an error has occurred.<br/>
 * <br/>
 * Possible error codes are the following:<br/>
 * <table border='1' style='border-collapse: collapse;'>
 * <tr><th>Error code</th><th>Error description</th></tr>
 * 
 * <tr><td>-4700</td><td>An unspecified error occurred; getCause method can be used to find its root cause (if applicable).</td></tr>
 * 
 * <tr><td>-4701</td><td>Operation cannot be performed because of an illegal waiting time value.</td></tr>
 * 
 * <tr><td>-4702</td><td>Operation cannot be performed because of an illegal precision value.</td></tr>
 * 
 * <tr><td>-4703</td><td>Operation cannot be performed because no location provider is enabled.</td></tr>
 * 
 * <tr><td>-4704</td><td>A valid geographic location could not be found under the specified conditions.</td></tr>
 * 
 * <tr><td>-4705</td><td>Operation cannot be performed because a null location is given.</td></tr>
 * 
 * <tr><td>-4706</td><td>Operation cannot be performed because a bad latitude is provided for the location.</td></tr>
 * 
 * <tr><td>-4707</td><td>Operation cannot be performed because a bad longitude is provided for the location.</td></tr>
 * 
 * <tr><td>-4708</td><td>Operation cannot be performed because the authorised areas list provided reference is null.</td></tr>
 * 
 * <tr><td>-4709</td><td>Operation cannot be performed because the authorised areas list provided is empty.</td></tr>
 * 
 * <tr><td>-4710</td><td>Operation cannot be performed because a null area is provided in the areas list.</td></tr>
 * 
 * <tr><td>-4711</td><td>An invalid south latitude is provided for an area in the areas list.</td></tr>
 * 
 * <tr><td>-4712</td><td>An invalid north latitude is provided for an area in the areas list.</td></tr>
 * 
 * <tr><td>-4713</td><td>The south latitude of an area in the areas list is not less than its north latitude.</td></tr>
 * 
 * <tr><td>-4714</td><td>An invalid west longitude is provided for an area in the areas list.</td></tr>
 * 
 * <tr><td>-4715</td><td>An invalid east longitude is provided for an area in the areas list.</td></tr>
 * 
 * <tr><td>-4716</td><td>The west longitude of an area in the areas list is not less than its east longitude.</td></tr>
 * 
 * <tr><td>-4717</td><td>The application has not been granted a location permission.</td></tr>
 * 
 * <tr><td>-4718</td><td>Operation cannot be performed because an invalid (null) context was provided.</td></tr>
 * </table>
 * <br/>
 * Here is a practical sample about how to deal with these exceptions:<br/>
 * <br/>
 * <pre> 
 * try
 * {
 *     // put the GeolocationSDK call here
 * } 
 * catch (GeolocationSDKException e)
 * {
 *     switch (e.getErrorCode())
 *     {
 *         case -4708:
 *             System.out.println( "This means you've given a null authorised areas list as parameter." );
 *             break;
 *         case -4709:
 *             System.out.println( "This means you've given an empty authorised areas list as parameter." );
 *             break;
 *         default:
 *             System.out.println( "Exception Message: " + e.getMessage() + "; Error Code: " + e.getErrorCode() );
 *             return;
 *     }
 * }
 * </pre>
 * 
 * <br/>
 * Some of these exceptions can be thrown during a {@link GeolocationSDK#getLocation} and/or {@link GeolocationSDK#isLocationAuthorized} operation.<br/>
 * The javadoc of these methods contains a list of these possible error codes.<br/>
 */
public class GeolocationSDKException extends Exception
{
    /**
     * Error code associated to this exception.
     */
    private int errorCode;

    /**
     * Strong authentication exception constructor.
     * 
     * @param errorCode
     *          Error code.
     */
    protected GeolocationSDKException( int errorCode )
    {
        // An empty Throwable is given as the cause, so getCause() is never null even for errors
        // that have no real cause.
        this( errorCode, new Throwable() );
    }

    /**
     * Strong authentication exception constructor that allows to pass a cause.
     * 
     * @param errorCode
     *          Error code.
     * @param cause
     *          Put here any exception that could have caused the current exception.
     */
    protected GeolocationSDKException( int errorCode, Throwable cause )
    {
        super( cause );
        // The code is fixed at construction and only exposed through getErrorCode().
        this.errorCode = errorCode;
    }

    /**
     * Retrieve the associated error code.
     * 
     * @return int
     *          The error code associated to this exception.
     */
    public int getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * Retrieve the message associated to the error.
     * 
     * @return string
     *          The message associated to the error.
     */
    @Override
    public String getMessage()
    {
        // The message carries only the code, for example "ErrorCode=-4704". The cause's message is
        // not included.
        return "ErrorCode=" + this.errorCode;
    }

    /**
     * Return any exceptions that could have caused the current exception.
     * 
     * @return Throwable
     *          The cause which leads to this exception (if applicable).
     */
    @Override
    public Throwable getCause()
    {
        return super.getCause();
    }
}
