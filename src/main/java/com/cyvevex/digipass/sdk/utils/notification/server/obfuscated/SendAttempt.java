package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

/**
 * One notification sent to one device, as reported to the callbacks.
 */
public final class SendAttempt {

    /**
     * Both values are only echoed back to the callbacks: the notification's tracking id and the
     * full device identifier.
     */
    private final int trackingId;
    private final String deviceId;

    public SendAttempt(final int trackingId, final String deviceId) {
        this.trackingId = trackingId;
        this.deviceId = deviceId;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
