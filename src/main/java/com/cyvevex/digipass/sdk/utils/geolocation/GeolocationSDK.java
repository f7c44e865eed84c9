package com.cyvevex.digipass.sdk.utils.geolocation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.util.List;
import java.util.Timer;

/**
 * <b>STRONG AUTHENTICATION - GEOLOCATION MODULE</b><br/><br/>
 * 
 * GeolocationSDK is a strong authentication module that allows to check the geolocation of the end-user's device.<br/>
 * <br/>
 * It is composed of one main class :<br/>
 * - GeolocationSDK<br/>
 * <br/>
 * It also includes 2 helper classes, one for geographic coordinates:<br/>
 * - GeolocationSDKLocation<br/>
 * <br/>
 * and another one to list authorised geographic areas:<br/>
 * - GeolocationSDKArea<br/>
 * <br/>
 * GeolocationSDK can check if a geographic area is authorized based on the end-user's device current location.<br/>
 */
public class GeolocationSDK
{
	/**
	 * Current version of the GeolocationSDK.
	 */
	public final static String VERSION = "4.12.2";
	
	/**
	 * Internal lock for timeout and location update task synchronization.
	 */
	final Object lock = new Object();
	/**
	 * Flag for the timeout task.
	 */
	boolean waiting = true; 
	/**
	 * Looper created in the location update task, in order to be able to stop its infinite loop when allowed.
	 */
	Looper looper;
	
	/**
	 * Private empty constructor, used internally to share state with the helper tasks.
	 */
	private GeolocationSDK()
	{
	}
	
	/**
	 * Utility method to check the activated location providers.
	 * 
	 * @param context 
	 *		Android application context, used to get the default location manager.
	 * 
	 * @return boolean
	 *		<b>True</b> if at least one of the location providers is enabled.<br/>
	 *		<b>False</b> if none of the location providers is enabled.
	 *  
	 * @throws GeolocationSDKException
	 * <ul>
	 *  <li><b>-4700</b> an unspecified error occurred</li>
	 *  <li><b>-4718</b> the end-user context is null</li>
	 * </ul>
	 */
	public static boolean isLocationServiceEnabled(Context context) throws GeolocationSDKException
	{
		try
		{
			// Make sure the context is not null.
			if (context == null)
			{
				// Invalid context.
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.CONTEXT_NULL );
			}
			
			// Get application default location manager.
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Check the 2 possible location providers.
			boolean isNetworkProviderEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			boolean isGPSProviderEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			// Check if one of the providers is enabled.
			if( isNetworkProviderEnabled || isGPSProviderEnabled )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (GeolocationSDKException exception)
		{
			throw exception;
		}
		catch (Exception exception)
		{
			// Catch all unmanaged exceptions and transform them to GeolocationSDKException.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, exception );
		}
	}
	
	/**
	 * Get the current location of the end-user's device.<br/>
	 * <p>
	 * The location accuracy is specified in <b>meters</b>.<br/>
	 * <br/>
	 * The waiting time is specified in <b>seconds</b>.<br/>
	 * <br/>
	 * <b>Note:</b> Required Android permissions for the application are:<br/>
	 * - android.permission.ACCESS_FINE_LOCATION<br/>
	 * - android.permission.ACCESS_COARSE_LOCATION<br/> 
	 * </p>
	 * 
	 * @param timeout
	 *		Waiting time in seconds to receive a valid location.<br/>
	 *		A location is accepted only if it has been acquired within the last <b>timeout</b> seconds, or within the
	 *		last 60 seconds, whichever of the two is the longest.<br/>
	 *		<b>When the waiting time has passed, the last accepted location is returned.</b>
	 * @param context 
	 *		Application context used to register location updates.
	 * @param minimumAccuracy 
	 *		Location precision in meters. As soon as an accepted location with this precision or better is received,
	 *		it is returned without waiting for the end of the waiting time.
	 *  
	 *	@return {@link GeolocationSDKLocation}
	 *		A geolocation object containing the current device's location.
	 *  
	 *	@throws GeolocationSDKException
	 * 	<ul>
	 *   <li><b>-4717</b> application does not have required Android permission(s) to get the current location of a device</li>
	 *   <li><b>-4718</b> an invalid (null) application context was provided</li>
	 *   <li><b>-4700</b> an unspecified error occurred</li>
	 *   <li><b>-4701</b> an invalid waiting time was provided</li>
	 *   <li><b>-4702</b> an invalid precision value was provided</li>
	 * 	 <li><b>-4703</b> location is not accessible because no valid location provider was found</li>
	 *   <li><b>-4704</b> location cannot not be retrieved</li>
	 *  </ul>
	 **/
	public static GeolocationSDKLocation getLocation( int timeout, Context context, double minimumAccuracy ) throws GeolocationSDKException
	{
		// Check waiting time consistency.
		if (timeout <= 0)
		{
			// Invalid waiting time provided.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.TIMEOUT_INVALID );
		}
		
		// Check context validity.
		if (context == null)
		{
			// Invalid application context provided.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.CONTEXT_NULL );
		}
		
		// Check desired precision consistency.
		if (minimumAccuracy < 0d)
		{
			// Invalid value provided.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.ACCURACY_INVALID );
		}
		
		// Create a new GeolocationSDK instance whose state is shared with the helper tasks.
		GeolocationSDK sdk = new GeolocationSDK();
		// Location receiver variable initialization.
		LocationReceiver locationListener = null;
		// Timer and task to manage the timeout.
		Timer timeoutManager = null;
		// Last accepted location.
		Location result = null;
		
		// Every exception other than GeolocationSDKException is rethrown as -4700. The finally
		// block always tears down the looper, the timer and the updates.
		try
		{
			// Get application primary information. Use this to check android version. New permissions are required from Android 6.0 onwards.
			ApplicationInfo primaryInfos = context.getPackageManager().getApplicationInfo( context.getPackageName(), 0 );
			// Runtime permission checks apply only when both the app target and the device run API
			// 23 or later. On older setups the install-time grant is relied on.
			if (primaryInfos.targetSdkVersion >= 23 && Build.VERSION.SDK_INT >= 23)
			{
				// Check for granted permissions due to Android API changes from 6.0 (API level 23) onwards.
				boolean coarseLocationGranted = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean fineLocationGranted = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				// At least one location permission must be granted.
				if (!coarseLocationGranted && !fineLocationGranted)
				{
					// Coarse permission alone is enough to continue.
					throw new GeolocationSDKException( GeolocationSDKErrorCodes.PERMISSION_DENIED );
				}
			}
			
			// Get application default location manager.
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Check the 2 possible location providers.
			boolean isNetworkProviderEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			boolean isGPSProviderEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			// If no provider is enabled, throw an exception.
			if( !isNetworkProviderEnabled && !isGPSProviderEnabled )
			{
				// Checked before any thread or timer is started, so this failure leaves nothing to
				// clean up.
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_UNAVAILABLE );
			}
			
			// Update requests handler.
			locationListener = new LocationReceiver(sdk, sdk);
			
			// Start timeout manager.
			timeoutManager = new Timer();
			// The delay is in milliseconds, so a timeout of 30 seconds schedules the task after
			// 30000 ms. A very large timeout can overflow the int product.
			timeoutManager.schedule( new TimeoutTask(sdk), timeout * 1000 );
			
			// Start location update task.
			Thread updateThread = new Thread( new LocationUpdateTask( sdk, context, locationListener ) );
			updateThread.start();

			// Wait for acceptable location.
			synchronized (sdk.lock)
			{
				// Keep waiting until the timeout task ends the waiting period.
				while (sdk.waiting)
				{
					// Woken either by a new location from the receiver or by the timeout task. The
					// loop test then ends the wait once the timeout has cleared the flag.
					sdk.lock.wait();
					// Get last built up location.
					Location lastLocation = locationListener.getLastLocation();
					// The receiver may wake this loop before any fix has arrived, so a null
					// location is skipped rather than treated as an error.
					if (lastLocation != null)
					{
						// Compute the classic expiration time period (at least 60 seconds).
						int expirationPeriod = Math.max( timeout, 60 );
						// Oldest acquisition time still accepted.
						long timeMinusExpirationPeriod = System.currentTimeMillis() - (expirationPeriod * 1000);
						// Make sure the location has been acquired during the right waiting period.
						if (lastLocation.getTime() >= timeMinusExpirationPeriod)
						{
							// The newest fresh fix is kept even when it is too coarse, so it can
							// still be returned when the timeout ends.
							result = lastLocation;
							// Check desired precision has been reached.
							if (result.getAccuracy() <= minimumAccuracy)
							{
								// Leave the loop when acceptable result objects are found.
								break;
							}
						}
					}
				}
			}
			
			// Null here means no fresh fix arrived before the timeout, for example when no
			// provider delivered anything.
			if (result == null)
			{
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_TIMEOUT );
			}
			
			// The fix time is turned from milliseconds into whole seconds.
			return new GeolocationSDKLocation(result.getLatitude(), result.getLongitude(), result.getAccuracy(), result.getTime() / 1000L);
		}
		catch (GeolocationSDKException exception)
		{
			// Rethrown as is so its specific code is not wrapped into -4700 by the generic handler
			// below.
			throw exception;
		}
		catch (Exception exception)
		{
			// Catch all unmanaged exceptions and transform them to GeolocationSDKException.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, exception );
		}
		finally
		{
			// Terminate the location update thread's looper.
			if (sdk.looper != null)
			{
				// Quitting the looper ends Looper.loop() in the update thread, which lets that
				// thread finish. If the thread has not yet stored its looper, it is not quit here.
				sdk.looper.quit();
			}
			
			// Release timeout manager's resources.
			if (timeoutManager != null)
			{
				// Cancel stops a pending timeout task so it cannot fire after this call has
				// returned.
				timeoutManager.cancel();
				timeoutManager.purge();
			}

			// Stop location updates.
			if (locationListener != null)
			{
				// Get application default location manager.
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Stop the location updates sent to our listener.
				locationManager.removeUpdates( locationListener );
			}
		}
	}
	
	/**
	 * Check whether or not the specified geographical location belongs to the provided authorised areas. The algorithm takes into account the coordinates' precision.<br/>
	 * The method returns true only if the geographical location's precision rectangle lies entirely within at least one of the provided areas.<br/>
	 * <br/>
	 * <p>
	 * The location accuracy is specified in <b>meters</b>.<br/>
	 * </p>
	 * 
	 * @param location
	 *		The geographic coordinates to check for area belonging.
	 * 
	 * @param areaList
	 *		The authorised areas to be checked for belonging (must not be empty).
	 *  
	 * @return boolean
	 *		<b>True</b> if the provided location, including its precision, lies within at least one of the provided authorised areas.<br/>
	 *		<b>False</b> otherwise.
	 *  
	 * @throws GeolocationSDKException
	 * <ul>
	 * 	<li><b>-4705</b> location is null</li>
	 * 	<li><b>-4706</b> location latitude is invalid (<-90° or >90°)</li>
	 * 	<li><b>-4707</b> location longitude is invalid (<-180° or >180°)</li>
	 * 	<li><b>-4708</b> area list is null</li>
	 * 	<li><b>-4709</b> area list is empty</li>
	 * 	<li><b>-4710</b> an authorised area is null</li>
	 * 	<li><b>-4711</b> the south latitude of an authorised area is invalid (<-90° or >90°)</li>
	 * 	<li><b>-4714</b> the west longitude of an authorised area is invalid (<-180° or >180°)</li>
	 * 	<li><b>-4712</b> the north latitude of an authorised area is invalid (<-90° or >90°)</li>
	 * 	<li><b>-4715</b> the east longitude of an authorised area is invalid (<-180° or >180°)</li>
	 * 	<li><b>-4713</b> <i>south latitude</i> is not less than <i>north latitude</i> in an authorised area</li>
	 * 	<li><b>-4716</b> <i>west longitude</i> is not less than <i>east longitude</i> in an authorised area</li>
	 *  <li><b>-4700</b> an unspecified error occurred</li>
	 * </ul>
	 */
	public static boolean isLocationAuthorized( GeolocationSDKLocation location, List areaList ) throws GeolocationSDKException
	{
		try
		{
			// check the geographical location's parameters
			if (location == null)
			{
				// Invalid location provided.
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_NULL );
			}
			if (!isValidLatitude(location.getLatitude()))
			{
				// Invalid location's latitude provided.
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_LATITUDE_INVALID );
			}
			if (!isValidLongitude(location.getLongitude()))
			{
				// Invalid location's longitude provided.
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.LOCATION_LONGITUDE_INVALID );
			}
	
			// check the authorised areas' parameters
			if (areaList == null)
			{
				// Invalid areas provided (null object).
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_NULL );
			}
			else if (areaList.isEmpty())
			{
				// Invalid areas provided (empty list).
				throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_EMPTY );
			}
			else
			{
				// All areas are validated before any is matched, so one bad area anywhere makes
				// the whole call throw, even if an earlier area would match. Each of these bounds
				// is inclusive.
				for (GeolocationSDKArea area : (List<GeolocationSDKArea>) areaList)
				{
					if (area == null)
					{
						// Invalid area in the areas list provided. 
						throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_AREA_NULL );
					}
					else
					{
						if (!isValidLatitude(area.getSouthLatitude()))
						{
							// Invalid south latitude in an areas list's area.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_SOUTH_LATITUDE_INVALID );
						}
						if (!isValidLongitude(area.getWestLongitude()))
						{
							// Invalid west longitude in an areas list's area.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_WEST_LONGITUDE_INVALID );
						}
						if (!isValidLatitude(area.getNorthLatitude()))
						{
							// Invalid north latitude in an areas list's area.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_NORTH_LATITUDE_INVALID );
						}
						if (!isValidLongitude(area.getEastLongitude()))
						{
							// Invalid east longitude in an areas list's area.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_EAST_LONGITUDE_INVALID );
						}
						if (area.getSouthLatitude() >= area.getNorthLatitude())
						{
							// Invalid latitudes.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_LATITUDES_INVALID );
						}
						// Requiring west < east means an area cannot span the ±180° meridian.
						if (area.getWestLongitude() >= area.getEastLongitude())
						{
							// Invalid longitudes.
							throw new GeolocationSDKException( GeolocationSDKErrorCodes.AREA_LIST_LONGITUDES_INVALID );
						}
					}
				}
			}

			for (GeolocationSDKArea area : (List<GeolocationSDKArea>) areaList)
			{
				// Compute the location+precision coordinates (precision is in meters).
				GeolocationSDKLocation preciseSouth = offsetLatitude( location, -location.getAccuracy() );
				GeolocationSDKLocation preciseNorth = offsetLatitude( location, location.getAccuracy() );
				GeolocationSDKLocation preciseWest = offsetLongitude( location, -location.getAccuracy() );
				GeolocationSDKLocation preciseEast = offsetLongitude( location, location.getAccuracy() );
				
				// Check the precision rectangle lies within the area (axes-aligned lat/lng bounds).
				if (!(preciseSouth.getLatitude() >= area.getSouthLatitude())) continue;
				if (!(preciseNorth.getLatitude() <= area.getNorthLatitude())) continue;
				if (!(preciseWest.getLongitude() >= area.getWestLongitude())) continue;
				if (!(preciseEast.getLongitude() <= area.getEastLongitude())) continue;
				
				// The end-user location is accepted as valid.
				return true;
			}
	
			// The location is valid, but its precision square does not fit inside any one of the
			// areas.
			return false;
		}
		catch (GeolocationSDKException exception)
		{
			throw exception;
		}
		catch (Exception exception)
		{
			// Catch all unmanaged exceptions and transform them to GeolocationSDKException.
			throw new GeolocationSDKException( GeolocationSDKErrorCodes.INTERNAL_ERROR, exception );
		}
	}
	
	/**
	 * Returns a location shifted northwards or southwards by the specified number of meters.
	 * The algorithm takes into account the ellipsoidal shape of the Earth.
	 * 
	 * @param origin
	 * 		The geographic coordinates to be used as starting point.
	 * 
	 * @param distanceInMeters
	 * 		The distance in meters by which to compute the new geographic coordinates.
	 * 		If positive, the new coordinates are northwards, else they are southwards.
	 * 
	 * @return GeolocationSDKLocation
	 *		A new geographic coordinates instance shifted by the provided distance.
	 */
	private static GeolocationSDKLocation offsetLatitude(GeolocationSDKLocation origin, double distanceInMeters)
	{
		// These three constants are used to correct for the ellipsoidal shape of the Earth.
		double N1 = 111132.954d;
		// The degree length is N1 + N2·cos(2φ) + N3·cos(4φ). At φ = 0 this evaluates to 111132.954
		// - 559.822 + 1.175 = 110574.307.
		double N2 = -559.822d;
		double N3 = 1.175d;
		
		// Calculate the length in meters of one degree of latitude at the specified latitude.
		double metersPerDegree = N1 + (N2 * Math.cos( 2 * Math.toRadians( origin.getLatitude() ) ) ) + (N3 * Math.cos( 4 * Math.toRadians( origin.getLatitude() ) ) );
		// Make sure the length is not negative.
		if(metersPerDegree < 0)
		{
			// Only the absolute value is used as the divisor, so its sign never flips the
			// direction of the offset.
			metersPerDegree = -metersPerDegree;
		}
		
		// Calculate the new latitude depending on the length of a degree at the origin latitude.
		double newLatitude = origin.getLatitude() + (distanceInMeters / metersPerDegree );
		
		// Accuracy and time are zero because only the shifted latitude is read by the caller. The
		// result is not clamped to ±90°.
		return new GeolocationSDKLocation( newLatitude, origin.getLongitude(), 0, 0 );
	}

	/**
	 * Returns a location shifted westwards or eastwards by the specified number of meters.
	 * The algorithm takes into account the ellipsoidal shape of the Earth.
	 * 
	 * @param origin
	 * 		The geographic coordinates to be used as starting point.
	 * 
	 * @param distanceInMeters
	 * 		The distance in meters by which to compute the new geographic coordinates.
	 * 		If positive, the new coordinates are eastwards, else they are westwards.
	 * 
	 * @return GeolocationSDKLocation
	 *		A new geographic coordinates instance shifted by the provided distance.
	 */
	private static GeolocationSDKLocation offsetLongitude(GeolocationSDKLocation origin, double distanceInMeters)
	{
		// Length in meters of one degree of longitude at the equator.
		double equatorMetersPerLongitudeDegree = 111319.49079327357d;
		// Factor used to convert the latitude to the reduced latitude on the ellipsoid.
		double squareRootFlatteningParameter = 0.99664719d; 

		// Calculate the length in meters of one degree of longitude at the specified latitude.
		double metersPerDegree = equatorMetersPerLongitudeDegree * Math.cos( Math.atan( squareRootFlatteningParameter * Math.tan( Math.toRadians( origin.getLatitude() ) ) ) ); 
		// Make sure the length is not negative.
		if(metersPerDegree < 0)
		{
			metersPerDegree = -metersPerDegree;
		}
		
		// Calculate the new longitude depending on the length of a degree at the origin latitude.
		double newLongitude = origin.getLongitude() + (distanceInMeters / metersPerDegree);

		// The new longitude is not wrapped into ±180°, so near the antimeridian it can exceed 180
		// and no area will match.
		return new GeolocationSDKLocation( origin.getLatitude(), newLongitude, 0, 0 );
	}
	
	/**
	 * Check if the specified latitude is not greater than 90° and not less than -90°.
	 * 
	 * @param latitude
	 * 		The latitude to check (in degrees).
	 * 
	 * @return boolean<br/>
	 * 		Returns true if the specified latitude is valid, false otherwise.
	 */
	private static boolean isValidLatitude(double latitude)
	{
		// The bounds are inclusive, and NaN fails both comparisons, so it is rejected.
		if (latitude >= -90d && latitude <= 90d) return true;
		else return false;
	}

	/**
	 * Check if the specified longitude is not greater than 180° and not less than -180°.
	 * 
	 * @param longitude
	 * 		The longitude to check (in degrees).
	 * 
	 * @return boolean<br/>
	 * 		Returns true if the specified longitude is valid, false otherwise.
	 */
	private static boolean isValidLongitude(double longitude)
	{
		if (longitude >= -180d && longitude <= 180d) return true;
		else return false;
	}
}
