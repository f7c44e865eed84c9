package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung Pass SDK (a device SDK not available here): thrown by Spass.initialize on a device
 * without the SDK.
 */
public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
