package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Geofence of a location.
 * <p>
 * Used as input of a location check.
 *
 */
public class GeolocationSDKArea 
{
	private double southLatitude;
	private double westLongitude;
	private double northLatitude;
	private double eastLongitude;
	
	/**
	 * @param southLatitude South latitude.
	 * @param westLongitude West longitude.
	 * @param northLatitude North latitude.
	 * @param eastLongitude East longitude.
	 */
	public GeolocationSDKArea( double southLatitude, double westLongitude, double northLatitude, double eastLongitude )
	{
		// Values are stored unchecked. They are validated in isLocationAuthorized, where south
		// must be below north and west below east, all within ±90/±180.
		this.southLatitude = southLatitude;
		this.westLongitude = westLongitude;
		this.northLatitude = northLatitude;
		this.eastLongitude = eastLongitude;
	}
	
	
	public double getSouthLatitude() {
		return southLatitude;
	}
	
	public double getWestLongitude() {
		return westLongitude;
	}
	
	public double getNorthLatitude() {
		return northLatitude;
	}
	
	public double getEastLongitude() {
		return eastLongitude;
	}
}
