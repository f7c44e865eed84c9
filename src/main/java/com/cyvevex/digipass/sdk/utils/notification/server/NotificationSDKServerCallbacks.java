package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

/**
 * Receives the outcome of each notification sent by the Notification SDK for servers. The methods are
 * called from the sending threads.
 */
public interface NotificationSDKServerCallbacks {

    /**
     * The notification was accepted by the push server.
     *
     * @param trackingIdentifier The tracking identifier of the notification.
     * @param notificationIdentifier The notification identifier of the device.
     */
    void onNotificationSent(int trackingIdentifier, String notificationIdentifier);

    /**
     * The notification could not be sent.
     *
     * @param trackingIdentifier The tracking identifier of the notification.
     * @param notificationIdentifier The notification identifier of the device.
     * @param exception The error, with its error code.
     */
    void onNotificationFailed(int trackingIdentifier, String notificationIdentifier, NotificationSDKServerException exception);
}
