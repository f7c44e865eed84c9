package com.cyvevex.digipass.sdk.utils.geolocation;

/**
 * Geographical location with accuracy (meters) and timestamp.
 *
 */

public class GeolocationSDKLocation
{
	private double latitude;
	private double longitude;
	private double accuracy;
	private long timestamp;
	
	/**
	 * @param latitude Latitude of the location.
	 * @param longitude Longitude of the location.
	 * @param accuracy Accuracy of the location.
	 * @param timestamp Timestamp corresponding to the creation of the location.
	 */
	public GeolocationSDKLocation(double latitude, double longitude, double accuracy, long timestamp) 
	{
		this.latitude = latitude;
		this.longitude = longitude;
		// The accuracy is in meters; isLocationAuthorized uses it as a margin around the point.
		// The timestamp is in seconds.
		this.accuracy = accuracy;
		this.timestamp = timestamp;
	}

	public double getLatitude() 
	{
		return latitude;
	}

	public double getLongitude() 
	{
		return longitude;
	}
	
	public double getAccuracy() 
	{
		return accuracy;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
}
