package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass SDK (a device SDK not available here): SpassFingerprint.startIdentify refuses to
 * start; type 1 means too many failed attempts.
 */
public class SpassInvalidStateException extends IllegalStateException {

    private final int type;

    public SpassInvalidStateException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
