package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import android.util.Base64;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/** Class NotificationUtils. Helpers of the Notification SDK Client. This is an internal class used by the Notification SDK Client. */
public final class NotificationUtils {

    /**
     * Static helpers only; no instances.
     */
    private NotificationUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return UtilitiesSDK.isNullOrEmpty(value);
    }

    /** @return The bytes in Base64, without line breaks. */
    public static String encode(byte[] bytes) {
        // NO_WRAP keeps the output on one line, as needed for a header or a single field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
