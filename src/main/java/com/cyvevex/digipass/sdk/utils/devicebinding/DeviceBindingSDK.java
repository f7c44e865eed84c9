package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * <p>
 * {@code com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK} is a
 * utility class which allows to generate a fingerprint (fixed size string)
 * linked to an Android device. To do so, it uses the Android device unique
 * identifier access through {@link Settings.Secure#ANDROID_ID}.
 * </p>
 *
 */
public class DeviceBindingSDK {

	/**
	 * Version identifier for {@link DeviceBindingSDK} class
	 */
	public static final String VERSION = "4.16.1";


	/**
	 * <p>
	 * The {@code getDeviceFingerprint} function generates a fingerprint (fixed
	 * size string) which is linked to an Android device.
	 * </p>
	 * 
	 * @param aSalt
	 *            String which will be added to the fingerprint.
	 * @param aContext
	 *            Android context required to access Android's APIs and retrieve
	 *            the device's unique identifier.
	 * @return The fingerprint of the specified Android device
	 * @throws DeviceBindingSDKException
	 *             In case the DeviceBindingSDK fails
	 */
	public static String getDeviceFingerprint(String aSalt, Context aContext)
			throws DeviceBindingSDKException {
		return buildFingerprint(aSalt, aContext);
	}

	/*
	 * Fingerprint generation implementation
	 */
	private static String buildFingerprint(String aSalt, Context aContext)
			throws DeviceBindingSDKException {
		try {
			if (aContext == null) {
				throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.CONTEXT_NULL);
			}
			String androidID = Settings.Secure.getString(aContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			String deviceID = null;
			TelephonyManager tManager = (TelephonyManager) aContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// From API level M the per-slot getDeviceId(0) is used, reading the first slot on
			// multi-SIM devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				deviceID = tManager.getDeviceId(0);
			} else {
				deviceID = tManager.getDeviceId();
			}

			StringBuilder identifierBuffer = new StringBuilder();

			/*
			 * The Android device identifier is hash from Secure.ANDROID_ID and
			 * Telephony.getDeviceID.
			 */
			identifierBuffer.append(androidID);
			// A null androidID or deviceID is appended as the text "null", so the fingerprint
			// still changes with salt but no longer with that identifier.
			identifierBuffer.append(deviceID);
			// A null salt adds nothing, giving the same fingerprint as an empty salt.
			if (aSalt != null) {
				identifierBuffer.append(aSalt);
			}

			// Hash the identifier to obtain a fixed size value
			UtilitiesSDKCryptoResponse digResp;
			// A non-zero return code from hashing means no usable digest, so it is reported as
			// -4400.
			if ((digResp = UtilitiesSDK.hash(UtilitiesSDKConstants.HASH_MECHANISM_SHA256,
					identifierBuffer.toString().getBytes("UTF-8")))
					.getReturnCode() != 0) {
				throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR);
			}
			// Send back an hexadecimal representation of the digest
			return UtilitiesSDK.bytesToHexa(digResp.getOutputData());
		} catch (DeviceBindingSDKException sdke) {
			throw sdke;
		} catch (SecurityException se) {
			// Reading the device identifier needs a permission; when it is not granted the
			// platform throws SecurityException, which is reported as -4402 rather than as a
			// generic failure.
			throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.PERMISSION_DENIED);
		} catch (Exception e) {
			throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}
}
