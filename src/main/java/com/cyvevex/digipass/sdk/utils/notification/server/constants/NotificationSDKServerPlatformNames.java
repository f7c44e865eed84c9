package com.cyvevex.digipass.sdk.utils.notification.server.constants;

/**
 * The platforms of the devices that the Notification SDK for servers can notify.
 */
public enum NotificationSDKServerPlatformNames {
    ANDROID,
    IOS,
    /**
     * For a device whose platform is neither Android nor iOS.
     */
    UNKNOWN
}
