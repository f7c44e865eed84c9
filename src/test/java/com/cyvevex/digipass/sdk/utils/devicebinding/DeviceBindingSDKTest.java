/*
 * Tests DeviceBindingSDK.getDeviceFingerprint under Robolectric. Shadows fix the Android ID and
 * the slot-0 device ID. The result must equal the uppercase hex SHA-256 of Android ID, device ID
 * and salt joined in that order. A null context, or a context without phone-state permission, must
 * throw DeviceBindingSDKException with its code.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingSDKTest {

	private static final String IMEI = "356938035643809";

	private Application app;
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Writes the value that the fingerprint reads as its first component.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setReadPhoneStatePermission(true);
		// Slot 0 supplies the device ID, the second component of the hashed text.
		telephony.setDeviceId(0, IMEI);
	}

	private static String sha256Hex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the digest positive, and %064X pads it to 64 uppercase digits, so a
		// digest starting with zero bytes keeps its leading zeros.
		return String.format("%064X", new BigInteger(1, digest));
	}

	private void assertCode(int code, Context context) {
		try {
			// The salt is fixed, so only the context decides which error comes back.
			DeviceBindingSDK.getDeviceFingerprint("salt", context);
			fail("expected " + code);
		} catch (DeviceBindingSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void fingerprintHashesAndroidIdDeviceIdAndSalt() throws Exception {
		String fingerprint = DeviceBindingSDK.getDeviceFingerprint("salt", app);
		assertEquals(sha256Hex("a1b2c3" + IMEI + "salt"), fingerprint);
		// a null salt adds nothing
		assertEquals(DeviceBindingSDK.getDeviceFingerprint("", app), DeviceBindingSDK.getDeviceFingerprint(null, app));
	}

	@Test
	public void missingContextOrPermissionGivesItsCode() {
		assertCode(DeviceBindingSDKErrorCodes.CONTEXT_NULL, null);
		// Revoking the permission setUp granted turns the same call into PERMISSION_DENIED.
		telephony.setReadPhoneStatePermission(false);
		assertCode(DeviceBindingSDKErrorCodes.PERMISSION_DENIED, app);
	}
}
