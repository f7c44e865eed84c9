/*
 * Runs one fingerprint scan at a time through the platform FingerprintManager and turns its
 * callbacks into calls on the caller's listener, optionally showing a dialog fragment.
 * startVerification resets the shared state, stores the listener and activity, builds the dialog
 * when params are given, starts authenticate with a session-guarded callback that forwards to this
 * object's handlers, and then shows the dialog. Error and success end the scan: they dismiss the
 * dialog, clear running, notify the listener and reset. Help and failed keep the scan alive and
 * only report. cancelVerification sets the cancelled flag so the platform's later CANCELED error
 * is read as a user cancel.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKReturnCodes;

@TargetApi(Build.VERSION_CODES.M)
public final class MarshmallowFingerprintSensor extends FingerprintManager.AuthenticationCallback implements
		BiometricDialogCallback {
	/**
	 * Cleared by reset after each terminal callback, which is why onAuthenticationError checks it
	 * for null before reporting.
	 */
	private BiometricSensorSDKListener listener;
	private BiometricDialogFragment dialog;
	private BiometricSensorSDKDialogParams dialogParams;
	private CancellationSignal cancellationSignal;
	private boolean running = false;
	private Activity activity;
	/**
	 * Set only by cancelVerification, and read when the CANCELED error arrives, to tell a
	 * requested stop from a platform-side cancel.
	 */
	private boolean cancelled = false;
	/**
	 * When both this and cancelled are set, the CANCELED error reports nothing, because the
	 * listener already got onFingerprintFallbackCalled.
	 */
	private boolean fallbackCalled = false;
	/**
	 * Counts started scans, so that callbacks from an earlier scan can be told apart and dropped.
	 */
	private int session = 0;

	/**
	 * Created on the first getInstance call and reused, so every scan shares the fields above.
	 */
	private static MarshmallowFingerprintSensor instance = null;

	public static MarshmallowFingerprintSensor getInstance() {
		if (instance == null) {
			instance = new MarshmallowFingerprintSensor();
		}

		return instance;
	}

	private MarshmallowFingerprintSensor(){}

	@Override
	@SuppressLint("NewApi")
    public void startVerification(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams params) {
		// Clears the flags, dialog and listener of any earlier scan; cancellationSignal and
		// session are not touched here and are replaced below.
		reset();

		this.activity = activity;
		this.listener = listener;

        // Without params no dialog is made and dialogParams stays null, so failure text falls back
        // to defaultFailedText.
        if (params != null) {
            dialog = new BiometricDialogFragment(this, params);
			dialogParams = params;
        }

		// Set before authenticate so a second verify call in the meantime hits the
		// SCAN_ALREADY_RUNNING precondition.
		running = true;

		cancellationSignal = new CancellationSignal();

		FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
		// authenticate is called with no crypto object, so success only means a fingerprint was
		// recognized. Callbacks of an earlier scan, such as the late CANCELED of a stopped one,
		// are dropped by the session check.
		final int currentSession = ++session;
		fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				if (currentSession == session) {
					MarshmallowFingerprintSensor.this.onAuthenticationError(errMsgId, errString);
				}
			}

			@Override
			public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
				if (currentSession == session) {
					MarshmallowFingerprintSensor.this.onAuthenticationHelp(helpMsgId, helpString);
				}
			}

			@Override
			public void onAuthenticationFailed() {
				if (currentSession == session) {
					MarshmallowFingerprintSensor.this.onAuthenticationFailed();
				}
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				if (currentSession == session) {
					MarshmallowFingerprintSensor.this.onAuthenticationSucceeded(result);
				}
			}
		}, null);

		if(dialog != null) {
			dialog.show(activity.getFragmentManager(), "fingerprintFragment");
		}
	}

	@Override
	public void startVerification(BiometricSensorSDKListener listener, Activity activity) {
		startVerification(listener, activity, null);
	}

	@Override
	public void cancelVerification() {
		// cancelled must be set before cancel(), because the CANCELED error comes back later
		// through the callback and reads the flag; nulling the signal makes a second call skip
		// this block.
		if (cancellationSignal != null) {
			cancelled = true;

			cancellationSignal.cancel();
			cancellationSignal = null;
		}
		dismissDialog();
		running = false;
	}

	@Override
	public void onFallbackRequested() {
		fallbackCalled = true;
		dismissDialog();
		listener.onFingerprintFallbackCalled();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Ends the scan. The platform error code chooses the listener call, and reset runs only after
	 * the listener is notified.
	 */
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		dismissDialog();

		running = false;

		if(listener == null) {
			return;
		}

		// Hardware unavailable, unable to process, unlisted codes and a CANCELED not caused by
		// cancelVerification all map to FINGERPRINT_UNAVAILABLE; timeout maps to TIMEOUT and
		// lockout to TOO_MANY_ATTEMPTS.
		switch (errMsgId) {
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE,
						errString.toString());
				break;
			case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE,
						errString.toString());
				break;
			case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TIMEOUT,
						errString.toString());
				break;
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				if (cancelled) {
                    if(!fallbackCalled) {
                        listener.onFingerprintScanCancelled();
                    }
				} else {
					listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE,
							errString.toString());
				}
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.TOO_MANY_ATTEMPTS,
						errString.toString());
				break;
			// Other error codes, such as a permanent lockout, are reported as error -5211.
			default:
				listener.onFingerprintScanError(BiometricSensorSDKReturnCodes.FINGERPRINT_UNAVAILABLE,
						errString.toString());
				break;
		}

		reset();
	}

	/**
	 * The scan keeps running; the hint is shown in the dialog and reported as a non-terminal
	 * UNABLE_TO_PROCESS failure.
	 */
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		if (dialog != null) {
			dialog.showMessage(helpString.toString());
		}

		listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.UNABLE_TO_PROCESS, helpString.toString());
	}

	/**
	 * A finger was read but not matched; running stays true so the user can retry, and the same
	 * text goes to the dialog and the listener.
	 */
	public void onAuthenticationFailed() {
		String text = dialogParams == null ? defaultFailedText : dialogParams.getDefaultAuthenticationFailedText();
		if (dialog != null) {
			dialog.showMessage(text);
		}

		listener.onFingerprintScanFailed(BiometricSensorSDKReturnCodes.AUTHENTICATION_FAILED, text);
	}

	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		dismissDialog();

		running = false;

		listener.onFingerprintScanSucceeded();

		reset();
	}

	@Override
	public void dismissDialog() {
		// The dialog is only dismissed while the activity is alive; otherwise the reference stays
		// until reset clears it.
		if (dialog != null && !activity.isDestroyed()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void reset() {
		running = false;
		cancelled = false;
		fallbackCalled = false;
		dialog = null;
		dialogParams = null;
		listener = null;
		activity = null;
	}

	@SuppressLint("NewApi")
	public static boolean isHardwareAvailable(Context context) throws BiometricSensorSDKException {
		if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) !=
				PackageManager.PERMISSION_GRANTED) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.PERMISSION_DENIED);
		}

		try {
			FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context
					.FINGERPRINT_SERVICE);

			if (fingerprintManager == null) {
				return false;
			}

			return fingerprintManager.isHardwareDetected();
		} catch (Exception e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	@SuppressLint("NewApi")
	public static boolean hasEnrolledFingerprints(Context context) throws BiometricSensorSDKException {
		try {
			if (!isHardwareAvailable(context)) {
				return false;
			}

			FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context
					.FINGERPRINT_SERVICE);

			if (fingerprintManager != null) {
				return fingerprintManager.hasEnrolledFingerprints();
			}

			return false;
		}
		catch(BiometricSensorSDKException e) {
			throw e;
		}
		catch(Exception e) {
			throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Failure text used when a scan was started without dialog params.
	 */
	private static final String defaultFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
}
