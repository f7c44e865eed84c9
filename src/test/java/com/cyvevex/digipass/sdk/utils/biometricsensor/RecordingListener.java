/*
 * Test double for both biometric listener interfaces. Each callback is turned into a short string,
 * so a test can check a whole sequence of calls with a single list comparison. The fingerprint and
 * biometry variants write identical strings, so the recording does not show which interface was
 * called. The class also holds two static helpers: assertCode, which expects
 * BiometricSensorSDKException with a given code, and texts, which collects the visible texts of a
 * view tree.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Records what reaches the SDK listeners, one line per call; assertion helpers of the biometric tests. */
class RecordingListener implements BiometricSensorSDKListener, BiometricSensorSDKScanListener {
    /**
     * Package-private so tests can read it directly. It holds one entry per callback, in the order
     * the callbacks arrived.
     */
    final List<String> events = new ArrayList<>();

    @Override public void onFingerprintScanSucceeded() { events.add("succeeded"); }
    @Override public void onFingerprintScanFailed(int code, String text) { events.add("failed " + code + " " + text); }
    @Override public void onFingerprintScanError(int code, String text) { events.add("error " + code + " " + text); }
    @Override public void onFingerprintScanCancelled() { events.add("cancelled"); }
    /**
     * Only the fingerprint interface has a fallback callback, and only the biometry interface has
     * a negative-button callback.
     */
    @Override public void onFingerprintFallbackCalled() { events.add("fallback"); }
    @Override public void onBiometryScanSucceeded() { events.add("succeeded"); }
    @Override public void onBiometryScanFailed(int code, String text) { events.add("failed " + code + " " + text); }
    @Override public void onBiometryScanError(int code, String text) { events.add("error " + code + " " + text); }
    @Override public void onBiometryScanCancelled() { events.add("cancelled"); }
    @Override public void onBiometryNegativeButtonClicked() { events.add("negative"); }

    static void assertCode(int code, org.junit.function.ThrowingRunnable call) {
        // assertThrows fails the test if the call returns normally or throws another type. The
        // returned exception's code must then match exactly.
        assertEquals(code, assertThrows(BiometricSensorSDKException.class, call).getErrorCode());
    }

    /** The visible texts of a view tree, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Visibility is checked only on the TextView itself. A visible TextView inside a hidden
        // parent is still collected, and subclasses such as Button count too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first recursion in child index order, so a parent's own text comes before its
            // children's texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
