/*
 * Tests GeolocationSDK.isLocationAuthorized. It takes a location, whose accuracy in metres is
 * widened into a latitude/longitude rectangle, and a list of areas given as minimum latitude,
 * minimum longitude, maximum latitude and maximum longitude. The result is true only when that
 * rectangle fits inside a single area. Each malformed input throws GeolocationSDKException with
 * its own code.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GeolocationAreaTest {

	/**
	 * One-degree square: latitudes 0 to 1, longitudes 10 to 11.
	 */
	private static final List<GeolocationSDKArea> EQUATOR = Collections.singletonList(new GeolocationSDKArea(0, 10, 1, 11));

	/**
	 * The trailing 0 of the location is not used in these checks.
	 */
	private static boolean authorized(double lat, double lng, double accuracy, List<?> areas) throws GeolocationSDKException {
		return GeolocationSDK.isLocationAuthorized(new GeolocationSDKLocation(lat, lng, accuracy, 0), areas);
	}

	@Test
	public void accuracyRectangleMustLieInsideOneArea() throws Exception {
		List<GeolocationSDKArea> areas = Arrays.asList(new GeolocationSDKArea(-10, -10, -9, -9), new GeolocationSDKArea(50, 4, 51, 5));
		// 50.5, 4.5 lies in the second area. Latitude 52 lies in neither area, so the result is
		// false.
		assertTrue(authorized(50.5, 4.5, 10, areas));
		assertFalse(authorized(52, 4.5, 10, areas));
		// one degree of latitude is about 110.6 km at the equator: 1000 m reach 0.009 degrees
		assertTrue(authorized(0.01, 10.5, 1000, EQUATOR));
		// 0.005 - 0.009 falls below latitude 0, so the rectangle leaves the area. At 0.01 the
		// lower edge stays at about 0.001.
		assertFalse(authorized(0.005, 10.5, 1000, EQUATOR));
		// one degree of longitude is about 111.3 km at the equator
		assertTrue(authorized(0.5, 10.01, 1000, EQUATOR));
		// 10.995 + 0.009 reaches about 11.004, past the eastern edge at 11.
		assertFalse(authorized(0.5, 10.995, 1000, EQUATOR));
	}

	@Test
	public void invalidInputGivesItsCode() {
		GeolocationSDKLocation ok = new GeolocationSDKLocation(0.5, 10.5, 1, 0);
		// Each row holds a location, an area list and the expected code, with exactly one defect
		// per row. The area rows show the rule: each bound must be within ±90 or ±180, and each
		// minimum must be below its maximum; an equal minimum and maximum gives -4713 or -4716.
		Object[][] cases = {
				{ null, EQUATOR, -4705 },
				{ new GeolocationSDKLocation(91, 0, 1, 0), EQUATOR, -4706 },
				{ new GeolocationSDKLocation(0, -181, 1, 0), EQUATOR, -4707 },
				{ ok, null, -4708 },
				{ ok, Collections.emptyList(), -4709 },
				{ ok, Arrays.asList(EQUATOR.get(0), null), -4710 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(-91, 0, 1, 1)), -4711 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(0, 0, 91, 1)), -4712 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(1, 0, 1, 1)), -4713 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(0, -181, 1, 1)), -4714 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(0, 0, 1, 181)), -4715 },
				{ ok, Collections.singletonList(new GeolocationSDKArea(0, 1, 1, 1)), -4716 },
				{ ok, Collections.singletonList("not an area"), -4700 } };
		for (Object[] c : cases) {
			try {
				// The list is passed as List<?>, so a String element reaches the SDK and gives
				// -4700.
				GeolocationSDK.isLocationAuthorized((GeolocationSDKLocation) c[0], (List<?>) c[1]);
				fail("expected " + c[2]);
			} catch (GeolocationSDKException e) {
				// c[2] is a boxed Integer, so the int code is autoboxed and compared with equals.
				assertEquals(c[2], e.getErrorCode());
			}
		}
	}
}
