package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Pass SDK (a device SDK not available here). It reports the device state that the
 * caller or test sets: by default the device has no Samsung Pass.
 */
public class Spass {

    /** Whether the device has Samsung Pass; otherwise initialize throws SsdkUnsupportedException. */
    public static boolean supported = false;

    /** Whether the fingerprint feature (0) is enabled on the device. */
    public static boolean fingerprintEnabled = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        // Ignores the context; the static flag alone decides.
        if (!supported) {
            throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
        }
    }

    public boolean isFeatureEnabled(int type) {
        return type == 0 && fingerprintEnabled;
    }
}
