package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * 
 * <p>Class that permits to compute a Digipass Device Binding fingerprint which depends of 
 * the device's imei, device's android id and the content of the salt object passed as parameter.</p>
 * <p>If the salt object is null the fingerprint will only be based on the imei and the android id.</p> 
 *
 */
public class DeviceBindingSDK {
	public static final String VERSION = "4.13.0";
	
	/**
	 * Static method to get the Digipass Device Binding fingerprint. 
	 * To obtain the fingerprint the imei of the device and the androidId of the device are used.
	 *  
	 * @param salt The salt content used in the hash function. The salt object can be empty or null.
	 * @param context the Android Context
	 * @return The device fingerprint
	 * @throws DeviceBindingSDKException if the context is null, a permission is missing or the hash fails
	 */
	public static String getDeviceFingerprint(final String salt, final Context context) throws DeviceBindingSDKException {
		return computeFingerprint(salt, context);
	}
	
	/**
	 * Static method to compute the fingerprint. 
	 * To obtain the device's unique fingerprint these elements are concatenated:
	 * - The androidId
	 * - The imei
	 * - The salt (optional)
	 * 
	 * @param salt The salt content used in the hash function. The salt object can be empty or null.
	 * @param context the Android Context
	 * @return The device fingerprint
	 * @throws DeviceBindingSDKException if the context is null, a permission is missing or the hash fails
	 */
	private static String computeFingerprint(final String salt, final Context context) throws DeviceBindingSDKException {
		try {
			if (context == null) {
				throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.CONTEXT_NULL);
			}
			
			// Get the android ID, could be null
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// Get the TelephonyManager which contains the imei, could be null
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null TelephonyManager throws NullPointerException here, which the generic catch
			// turns into INTERNAL_ERROR.
			String imei = telephonyManager.getDeviceId();
			
			StringBuilder computationStringBuilder = new StringBuilder();
			
			// A null androidId or imei is appended as the text "null", so the fingerprint stays
			// deterministic but no longer depends on that value; changing this order or formatting
			// changes every fingerprint.
			computationStringBuilder.append(androidId).append(imei);
			
			// A null salt and an empty salt both add nothing here, so they give the same
			// fingerprint.
			if (salt != null)
			{
				computationStringBuilder.append(salt);
			}

			// The hash algorithm id and UTF-8 encoding are part of the fingerprint; altering
			// either invalidates fingerprints already stored.
			UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash((byte) 3, computationStringBuilder.toString().getBytes("UTF-8"));
			
			// Any nonzero return code from the hash is reported as an internal error, without the
			// underlying code.
			if (response.getReturnCode() != 0) {
				throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR);
			}
			
			// Return a hexadecimal string corresponding to the hashed computationString
			return UtilitiesSDK.bytesToHexa(response.getOutputData());

		} catch (DeviceBindingSDKException securitySDKException) {
			// Rethrown as is so CONTEXT_NULL and INTERNAL_ERROR are not rewrapped by the generic
			// catch below.
			throw securitySDKException;
		} catch (SecurityException securityException) {
			// SecurityException, such as a missing phone-state permission when reading the imei,
			// maps to PERMISSION_DENIED.
			throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.PERMISSION_DENIED);
		} catch (Exception exception) {
			throw new DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR, exception);
		}
		
	}
}
