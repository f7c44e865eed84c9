/*
 * Tests GeolocationSDK.getLocation and isLocationServiceEnabled against Robolectric's
 * ShadowLocationManager, with location on, GPS enabled and the network provider disabled.
 * getLocation blocks the test thread, so feed delivers fixes from a background thread. That thread
 * waits until the SDK registers a listener and keeps simulating the fix until the listener is
 * removed. The tests cover an accurate fix returned early, a coarser but fresh fix returned at the
 * timeout, a stale fix that times out, and a code for each bad argument.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationSDKTest {

	private Application app;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the network provider off, GPS is the only provider, so disabling it later leaves
		// none.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private void grant() {
		// Permissions are granted here rather than in setUp, so that invalidRequestGivesItsCode
		// can first see the no-permission code.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Sends the fix once getLocation has registered its listener, and again, as a provider does, until it stops listening. */
	private void feed(double lat, double lng, float accuracy, long ageMillis) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		// Backdating the fix time lets a test present an old fix; 61000 ms is used for the stale
		// case.
		fix.setTime(System.currentTimeMillis() - ageMillis);
		Thread feeder = new Thread(() -> {
			// Spins until getLocation has registered a listener. A fix simulated earlier would
			// reach nobody.
			while (locations.getRequestLocationUpdateListeners().isEmpty()) {
				Thread.yield();
			}
			// Resends every 50 ms while a listener is registered and ends once the SDK
			// unregisters, so the thread stops by itself.
			while (!locations.getRequestLocationUpdateListeners().isEmpty()) {
				locations.simulateLocation(fix);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a feeder still waiting for a listener cannot keep the test JVM from exiting.
		feeder.setDaemon(true);
		feeder.start();
	}

	private void assertCode(int code, int timeout, Context context, double accuracy) {
		try {
			GeolocationSDK.getLocation(timeout, context, accuracy);
			fail("expected " + code);
		} catch (GeolocationSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void locationServiceEnabledFollowsProviders() throws Exception {
		assertTrue(GeolocationSDK.isLocationServiceEnabled(app));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Location stays enabled, but with no provider enabled the service reports false.
		assertFalse(GeolocationSDK.isLocationServiceEnabled(app));
		try {
			GeolocationSDK.isLocationServiceEnabled(null);
			fail();
		} catch (GeolocationSDKException e) {
			assertEquals(-4718, e.getErrorCode());
		}
	}

	@Test
	public void accurateFixIsReturnedBeforeTimeout() throws Exception {
		grant();
		feed(50.5, 4.5, 10, 0);
		long start = System.currentTimeMillis();
		// Timeout 30 and required accuracy 50. The 10 m fix meets the accuracy, so the call must
		// return in under 10 s rather than waiting out the timeout.
		GeolocationSDKLocation location = GeolocationSDK.getLocation(30, app, 50);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals(50.5, location.getLatitude(), 0);
		assertEquals(4.5, location.getLongitude(), 0);
		assertEquals(10, location.getAccuracy(), 0);
		// The SDK removes its listener before returning, which also ends the feeder.
		assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void coarseFreshFixIsReturnedAtTimeout() throws Exception {
		grant();
		feed(50.5, 4.5, 100, 0);
		// The 100 m fix misses the 50 m requirement, yet after the 1 s timeout the fresh fix is
		// returned instead of an error.
		assertEquals(100, GeolocationSDK.getLocation(1, app, 50).getAccuracy(), 0);
	}

	@Test
	public void staleOrMissingFixTimesOut() {
		grant();
		feed(50.5, 4.5, 10, 61000);
		// A fix 61 s old is refused despite its 10 m accuracy, giving -4704. After the first call
		// unregisters, the feeder normally stops, so the second call gets no fix and times out the
		// same way.
		assertCode(-4704, 1, app, 50);
		assertCode(-4704, 1, app, 50);
	}

	@Test
	public void invalidRequestGivesItsCode() {
		// Without permission: -4717. After granting: timeout 0 gives -4701, a null context -4718,
		// accuracy -1 -4702, and no enabled provider -4703.
		assertCode(-4717, 1, app, 50);
		grant();
		assertCode(-4701, 0, app, 50);
		assertCode(-4718, 1, null, 50);
		assertCode(-4702, 1, app, -1);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertCode(-4703, 1, app, 50);
	}
}
