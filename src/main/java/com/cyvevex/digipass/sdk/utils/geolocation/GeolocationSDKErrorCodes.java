/*
 * Defines the integer codes carried by GeolocationSDKException, numbered consecutively from -4700
 * down to -4718; GeolocationSDK picks one per failed check, so each value must stay distinct for
 * callers to tell failures apart.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * GeolocationSDK error codes.
 *
 */

public class GeolocationSDKErrorCodes
{
	/**
	 * 	Generic internal error, should not be thrown.
	 */
	public static final int INTERNAL_ERROR							= -4700;
	
	/**
	 * Used by getLocation when the timeout in seconds is zero or negative.
	 */
	public static final int TIMEOUT_INVALID							= -4701;
	/**
	 * Used when minimumAccuracy is below zero; zero itself is accepted.
	 */
	public static final int ACCURACY_INVALID						= -4702;
	
	/**
	 *  No location service is available.
	 */
	public static final int LOCATION_UNAVAILABLE					= -4703;
	
	/**
	 * A timeout has occurred and no location was acquired.
	 */
	public static final int LOCATION_TIMEOUT						= -4704;
	
	
	/**
	 * Checked on the location given to isLocationAuthorized before any area.
	 */
	public static final int LOCATION_NULL							= -4705;
	public static final int LOCATION_LATITUDE_INVALID				= -4706;
	public static final int LOCATION_LONGITUDE_INVALID				= -4707;
	public static final int AREA_LIST_NULL							= -4708;
	public static final int AREA_LIST_EMPTY							= -4709;
	public static final int AREA_LIST_AREA_NULL						= -4710;
	public static final int AREA_LIST_SOUTH_LATITUDE_INVALID		= -4711;
	public static final int AREA_LIST_NORTH_LATITUDE_INVALID		= -4712;
	/**
	 * Used when south is not strictly below north, e.g. south 20 and north 20.
	 */
	public static final int AREA_LIST_LATITUDES_INVALID				= -4713;
	public static final int AREA_LIST_WEST_LONGITUDE_INVALID		= -4714;
	public static final int AREA_LIST_EAST_LONGITUDE_INVALID		= -4715;
	public static final int AREA_LIST_LONGITUDES_INVALID			= -4716;
	/**
	 * Used when neither coarse nor fine permission is granted on API 23 and later.
	 */
	public static final int PERMISSION_DENIED						= -4717;
	public static final int CONTEXT_NULL							= -4718;
	
	
	
}
