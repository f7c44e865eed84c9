package com.cyvevex.digipass.sdk.utils.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Geolocation SDK is managing location detection and geofencing.
 * 
 * Example:
 * 
 * <pre>
 * 		try
 * 		{
 *  		GeolocationSDKLocation location = GeolocationSDK.getLocation( 30, context, 100 );
 *  		if ( !GeolocationSDK.isLocationAuthorized( location, getAreas() ) )
 *  		{
 *    			// Not in authorized area
 *    			// ...
 *   		}
 *  		else
 *  		{
 *    			// In authorized area
 *    			// ...
 *   		}
 * 		}
 *		catch ( GeolocationSDKException e )
 *		{
 *  		// Handle error
 *  		// ...
 * 		}
 * 
 *  	private List&lt;GeolocationSDKArea&gt; getAreas()
 *  	{
 *   		ArrayList&lt;GeolocationSDKArea&gt; areas = new ArrayList&lt;GeolocationSDKArea&gt;();
 *  		areas.add( new GeolocationSDKArea( 20, 106.587090, 20.189630, 107 ) );
 *  		areas.add( new GeolocationSDKArea( 10, 6, 12, 8 ) );
 *   		return areas;
 *  	}
 * </pre>
 *
 */
public class GeolocationSDK
{
	public static final String VERSION_2 = "4.21.1";
	
	private final Object lock = new Object();

	private boolean locating = true;

	private Looper looper;

	private GeolocationSDK()
	{
	}

	/**
	 * Returns true if a location service is enabled on the device, false
	 * otherwise.
	 * @param context Context of the application.
	 * @return True if a location service is enabled on the device, false
	 * otherwise.
	 * @throws GeolocationSDKException If a {@link GeolocationSDKErrorCodes} is
	 * thrown.
	 */
	public static boolean isLocationServiceEnabled( Context context ) throws GeolocationSDKException
	{
		try
		{
			if ( context == null )
			{
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.CONTEXT_NULL );
			}
			LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
			boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

			return isNetworkEnabled || isGPSEnabled;
		}
		catch ( Exception e )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, e );
		}
	}

	/**
	 * Returns the location of the device within the specified timeout and the
	 * specified accuracy.
	 * <p>
	 * If the timeout is reached, a GeolocationSDKException (
	 * {@link GeolocationSDKErrorCodes#LOCATION_TIMEOUT}) is thrown.
	 *
	 * @param timeout Maximum amount of time to acquire location (seconds).
	 * @param context Context of the application.
	 * @param minimumAccuracy Minimum accuracy (meters).
	 * @return Location of the device.
	 * @throws GeolocationSDKException If a {@link GeolocationSDKErrorCodes} is
	 * thrown.
	 */
	public static GeolocationSDKLocation getLocation( int timeout, Context context, double minimumAccuracy ) throws GeolocationSDKException
	{
		if ( timeout <= 0 )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.TIMEOUT_INVALID );
		}
		if ( context == null )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.CONTEXT_NULL );
		}
		if ( minimumAccuracy < 0 )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.ACCURACY_INVALID );
		}
		
		// A fresh instance per call gives each request its own lock, flag and looper, so
		// concurrent calls never share state.
		final GeolocationSDK sdk = new GeolocationSDK();
		LocationUpdateListener locationListener = null;
		Timer timeoutTimer = null;
		try
		{
			int SDK_INT = Build.VERSION.SDK_INT;
			// Runtime permission checks apply only when both the app target and the device are at
			// API 23 or above. Either coarse or fine permission is enough.
			if ( context.getPackageManager().getApplicationInfo( context.getPackageName(), 0 ).targetSdkVersion >= 23 && SDK_INT >= Build.VERSION_CODES.M )
			{
				boolean coarseAllowed = context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
				boolean fineAllowed = context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
				if ( !coarseAllowed && !fineAllowed )
				{
					throw new GeolocationSDKException( GeolocationSDKErrorCodes.PERMISSION_DENIED );
				}
			}

			LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
			boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

			if ( !isNetworkEnabled && !isGPSEnabled )
			{
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_UNAVAILABLE );
			}

			Location currentLocation = null;
			locationListener = sdk.new LocationUpdateListener( sdk );

			// Starts the location timeout timer.
			timeoutTimer = new Timer();
			timeoutTimer.schedule(
				new TimerTask()
				{

					@Override
					public void run()
					{
						synchronized ( sdk.lock )
						{
							sdk.locating = false;
							sdk.lock.notifyAll();
						}
					}
				},
				timeout * 1000
			); // To milliseconds

			// Asynchronously start listening for location service updates
			sdk.startListening( context, locationListener );

			// Synchronously wait for timeout or for a valid location update
			synchronized ( sdk.lock )
			{
				// The loop ends when the timer clears the flag or when a fresh fix meets the
				// accuracy. A fresh but inaccurate fix is still kept, so a timeout returns the
				// best recent fix instead of failing.
				while ( sdk.locating )
				{
					// Wakes on every listener update as well as on the timer, so each wake-up
					// re-reads the last location.
					sdk.lock.wait();
					
					
					// Gets last received location
					Location newLocation = locationListener.getLastLocation();

					if ( newLocation == null )
					{
						// No location received yet, keep waiting or break out if timeout
						continue;
					}
					// Fixes older than max(timeout, 60) seconds are ignored. With a timeout of 30,
					// anything older than 60 s is skipped; with 120, anything older than 120 s.
					if ( newLocation.getTime() < (System.currentTimeMillis() - (Math.max( timeout, 60 ) * 1000)) )
					{
						// Old location, keep waiting or break out if timeout
						continue;
					}
					
					currentLocation = newLocation;

					if ( currentLocation.getAccuracy() <= minimumAccuracy )
					{
						// Accurate enough, break out
						break;
					}
				}
			}

			if ( currentLocation == null )
			{
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_TIMEOUT );
			}

			return toSdkLocation( currentLocation );
		}
		catch ( GeolocationSDKException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, e );
		}
		finally
		{
			// Quitting the looper ends the listening thread. The looper may still be null if that
			// thread has not yet run Looper.prepare.
			if ( sdk.looper != null )
			{
				sdk.looper.quit();
			}
			
			if ( timeoutTimer != null )
			{
				timeoutTimer.cancel();
				timeoutTimer.purge();
			}
			
			// Updates are removed after the looper quits; both steps are needed to stop callbacks
			// and free the thread.
			if ( locationListener != null )
			{
				LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
				locationManager.removeUpdates( locationListener );
			}
		}
	}

	/**
	 * Returns true if a location is within at least one of the specified areas,
	 * false otherwise. A location is considered to be in an area if it fits
	 * within the specified geofence with an accuracy of the size specified.
	 *
	 * @param location The location to be checked.
	 * @param areaList List of areas.
	 * @return True if the location is within at least one of the specified
	 * areas, false otherwise.
	 * @throws GeolocationSDKException If a {@link GeolocationSDKErrorCodes} is
	 * thrown.
	 */
	public static boolean isLocationAuthorized( GeolocationSDKLocation location, List<GeolocationSDKArea> areaList ) throws GeolocationSDKException
	{
		try
		{
			validateLocation( location );
			validateAreas( areaList );

			for ( GeolocationSDKArea area : areaList )
			{
				if ( isWithinArea( location, area ) )
				{
					return true;
				}
			}

			return false;
		}
		catch ( GeolocationSDKException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, e );
		}
	}

	private static boolean isWithinArea( GeolocationSDKLocation location, GeolocationSDKArea area )
	{
		// The whole accuracy circle must fit inside the area. Each edge is pushed outward by the
		// accuracy in meters before it is compared with the bounds.
		return (offsetLatitude( location, -location.getAccuracy() ).getLatitude() >= area.getSouthLatitude()
			&& offsetLatitude( location, location.getAccuracy() ).getLatitude() <= area.getNorthLatitude()
			&& offsetLongitude( location, -location.getAccuracy() ).getLongitude() >= area.getWestLongitude()
			&& offsetLongitude( location, location.getAccuracy() ).getLongitude() <= area.getEastLongitude());
	}

	private static GeolocationSDKLocation offsetLatitude( GeolocationSDKLocation location, double offset )
	{
		// Meters per degree of latitude at the location's latitude
		double a = 111132.954 - 559.822 * Math.cos( 2 * Math.toRadians( location.getLatitude() ) ) + 1.175 * Math.cos( 4 * Math.toRadians( location.getLatitude() ) );
		if ( a < 0 )
		{
			a = -a;
		}

		// Offset in meters divided by meters per degree: 100 m over about 111000 m/deg is about
		// 0.0009 degrees.
		double offsetLatitude = location.getLatitude() + (offset / a);
		return new GeolocationSDKLocation( offsetLatitude, location.getLongitude(), 0, 0 );
	}

	private static GeolocationSDKLocation offsetLongitude( GeolocationSDKLocation location, double offset )
	{
		// Meters per degree of longitude at the location's latitude
		double b = 111319.49079327357
			* Math.cos( Math.atan( 0.99664719 * Math.tan( Math.toRadians( location.getLatitude() ) ) ) );
		if ( b < 0 )
		{
			b = -b;
		}

		double offsetLongitude = location.getLongitude() + (offset / b);
		return new GeolocationSDKLocation( location.getLatitude(), offsetLongitude, 0, 0 );
	}

	private static GeolocationSDKLocation toSdkLocation( Location location )
	{
		// Android times are in milliseconds; the SDK location stores seconds.
		return new GeolocationSDKLocation( location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime() / 1000 );
	}

	private void startListening( final Context context, final LocationUpdateListener locationListener )
	{
		Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The listening thread needs its own looper because LocationManager delivers
					// callbacks on the looper of the thread that registered them.
					Looper.prepare();
					// Written from the listening thread and read in getLocation's finally block.
					looper = Looper.myLooper();
					LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
					try
					{
						// Requests GPS and network location updates
						locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0f, locationListener );
					}
					catch ( Exception e )
					{
						// Ignore to favor network location updates
					}
					try
					{
						locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener );
					}
					catch ( Exception e )
					{
						// Ignore
					}
					Looper.loop();
				}
			}
		);
		t.start();
	}

	private static void validateLocation( GeolocationSDKLocation location ) throws GeolocationSDKException
	{
		if ( location == null )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_NULL );
		}
		if ( !isValidLatitude( location.getLatitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_LATITUDE_INVALID );
		}
		if ( !isValidLongitude( location.getLongitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_LONGITUDE_INVALID );
		}
	}

	private static void validateAreas( List<GeolocationSDKArea> areas ) throws GeolocationSDKException
	{
		if ( areas == null )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_NULL );
		}
		if ( areas.isEmpty() )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_EMPTY );
		}

		for ( GeolocationSDKArea area : areas )
		{
			validateArea( area );
		}
	}

	private static void validateArea( GeolocationSDKArea area ) throws GeolocationSDKException
	{
		if ( area == null )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_AREA_NULL );
		}
		// Validate individual coordinates
		if ( !isValidLatitude( area.getSouthLatitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_SOUTH_LATITUDE_INVALID );
		}
		if ( !isValidLongitude( area.getWestLongitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_WEST_LONGITUDE_INVALID );
		}
		if ( !isValidLatitude( area.getNorthLatitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_NORTH_LATITUDE_INVALID );
		}
		if ( !isValidLongitude( area.getEastLongitude() ) )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_EAST_LONGITUDE_INVALID );
		}
		// Validate corner relationships
		if ( area.getSouthLatitude() >= area.getNorthLatitude() )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_LATITUDES_INVALID );
		}
		if ( area.getWestLongitude() >= area.getEastLongitude() )
		{
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_LONGITUDES_INVALID );
		}
	}

	private static boolean isValidLatitude( double latitude )
	{
		return latitude >= -90 && latitude <= 90;
	}

	private static boolean isValidLongitude( double longitude )
	{
		return longitude >= -180 && longitude <= 180;
	}

	private class LocationUpdateListener implements LocationListener
	{
		private Location location;
		private GeolocationSDK owner;

		protected LocationUpdateListener( GeolocationSDK owner )
		{
			this.owner = owner;
		}

		public Location getLastLocation()
		{
			return location;
		}

		@Override
		public void onLocationChanged( Location location )
		{
			// Takes the same lock as getLocation's wait, so the stored location and the notify
			// happen together with the waiter's re-check.
			synchronized ( owner.lock )
			{
				this.location = location;
				owner.lock.notifyAll();
			}
		}

		@Override
		public void onStatusChanged( String s, int i, Bundle bundle )
		{
		}

		@Override
		public void onProviderEnabled( String provider )
		{
		}

		@Override
		public void onProviderDisabled( String provider )
		{
		}

	}
}
