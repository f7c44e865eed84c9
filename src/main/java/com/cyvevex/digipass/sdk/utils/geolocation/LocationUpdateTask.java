package com.cyvevex.digipass.sdk.utils.geolocation;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Internal class to update the location.
 */
final class LocationUpdateTask implements Runnable
{
	/**
	 * Current application context.
	 */
	private Context context;
	/**
	 * Receiver of the location updates.
	 */
	private LocationReceiver listener;

	private GeolocationSDK sdk;
	
	/**
	 * Strong authentication - default constructor.
	 * 
	 * @param sdk
	 *		SDK instance that keeps track of this task's looper.
	 * @param applicationContext
	 *		Android application context, used to get the default location manager.
	 * @param receiver
	 *      Strong authentication location update receiver.
	 */
	LocationUpdateTask(GeolocationSDK sdk, Context applicationContext, LocationReceiver receiver)
	{
		this.sdk = sdk;
		this.context = applicationContext;
		this.listener = receiver;
	}
	
	/**
	 * Start possible location update receiver and permit them to be asynchronously executed.
	 */
	@Override
	public final void run()
	{
		// Must be present when implementing a custom Runnable class with a Handler (and Looper) used to receive Async callbacks.
		Looper.prepare();
		// Keep track of this thread's Looper in order to stop it once the location request is over.
		sdk.looper = Looper.myLooper();
		
		// Get application default location manager.
		LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// No minimum distance between updates, so every location update is received.
		float minimumDistance = 0F;
        // No minimum time between updates.
        long minimumTime = 0L;

        // A failure on one provider, such as a provider that is missing or not permitted, is
        // swallowed so the other provider can still be registered.
        try
        {
		    // Register a location update for GPS location provider.
		    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, this.listener );
		}
		catch (Exception ex)
		{
            // If not found, continue to next provider.
		}
		
		try
        {
            // Register a location update for network location provider.
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minimumTime, minimumDistance, this.listener );
        }
        catch (Exception ex)
        {
            // If not found, continue to next provider.
        }
        
		// Block current thread in order to be able to receive location updates.
		// The looper keeps running until it is quit at the end of the location request.
		Looper.loop();
	}
}
