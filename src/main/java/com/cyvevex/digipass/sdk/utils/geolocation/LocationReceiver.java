package com.cyvevex.digipass.sdk.utils.geolocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Internal class to asynchronously receive the location's updates.
 */
final class LocationReceiver implements LocationListener
{
	/**
	 * Last location received.
	 */
	private Location lastLocation;
	private GeolocationSDK sdk;

	/**
	 * Strong authentication - default constructor.
	 */
	protected LocationReceiver(GeolocationSDK outer, GeolocationSDK sdk)
	{
	    this.sdk = sdk;
	}
	
	/**
	 * Returns the most recent location acquired from the last location update.
	 * 
	 * @return Location
	 *		The last known location.
	 */
	public final Location getLastLocation()
	{
		// Read while the caller holds sdk.lock, which is also where writes happen, so the caller
		// sees the newest value.
		return this.lastLocation;
	}

	/**
	 * Method called by the Android OS when the location has changed.
	 * 
	 * @param location Last acquired location.
	 */
	public final void onLocationChanged( Location location )
	{
		// The fix is stored and the waiter woken under the same lock, so the waiting loop never
		// misses a fix that arrived between its checks.
		synchronized (sdk.lock)
		{
			// Store the last acquired location.
			lastLocation = location;
			// Notify others components using this lock.
			sdk.lock.notifyAll();
		}
	}

	/**
	 * Method called by the Android OS when the location provider is disabled.
	 * 
	 * @param provider Disabled provider name.
	 */
	public final void onProviderDisabled( String provider )
	{
		// Not implemented.
	}

	/**
	 * Method called by the Android OS when the location provider is enabled.
	 * 
	 * @param provider Enabled provider name.
	 */
	public final void onProviderEnabled( String provider )
	{
		// Not implemented.
	}

	/**
	 * Method called by the Android OS when the provider status has changed.
	 * 
	 * @param provider Provider name.
	 * @param status Provider status.
	 * @param extras Additional extras.
	 */
	public final void onStatusChanged( String provider, int status, Bundle extras )
	{
		// Not implemented.
	}
}
