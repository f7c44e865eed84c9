/*
 * Declares the operations that a biometric dialog calls on whatever runs the verification:
 * starting it with or without dialog parameters, cancelling it, requesting the fallback, asking
 * whether it runs, and dismissing the dialog.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

/**
 * A fingerprint sensor as BiometricSensorSDK and BiometricDialogFragment drive it.
 */
public interface BiometricDialogCallback {
	void startVerification(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams params);
	/**
	 * Overload without dialog parameters, for callers that have none to pass.
	 */
	void startVerification(BiometricSensorSDKListener listener, Activity activity);
	void cancelVerification();
	void onFallbackRequested();
	boolean isRunning();
	void dismissDialog();
}
