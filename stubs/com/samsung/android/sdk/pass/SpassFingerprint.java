package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the Samsung Pass SDK (a device SDK not available here). It reports the state and the results that
 * the caller or test sets: registered fingers, a refusal to identify, and the end of the running identify
 * (finishIdentify, as the device's sensor would report it).
 */
public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    /** Whether the user has registered a finger on the device. */
    public static boolean registeredFinger = false;

    /** If not 0, startIdentify refuses with a SpassInvalidStateException of this type. */
    public static int invalidStateType = 0;

    /** The device's sensor has one identify running at a time. */
    private static IdentifyListener identifying;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registeredFinger;
    }

    public void startIdentify(IdentifyListener listener) {
        if (invalidStateType != 0) {
            throw new SpassInvalidStateException("Identify is not allowed now", invalidStateType);
        }
        if (identifying != null) {
            throw new IllegalStateException("An identify is already running");
        }
        identifying = listener;
        // Never calls onStarted, which the real SDK calls when a finger touches the sensor.
        listener.onReady();
    }

    public void cancelIdentify() {
        if (identifying == null) {
            throw new IllegalStateException("No identify is running");
        }
        // 8: cancelled
        finishIdentify(8);
    }

    public String getGuideForPoorQuality() {
        return "Poor quality scan, try again";
    }

    /**
     * Ends the running identify with the given event status, as the device reports it.
     */
    public static void finishIdentify(int eventStatus) {
        IdentifyListener listener = identifying;
        identifying = null;
        listener.onFinished(eventStatus);
        listener.onCompleted();
    }
}
