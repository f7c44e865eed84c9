package com.cyvevex.digipass.sdk.utils.notification.server.constants;

/**
 * The kinds of proxy through which the Notification SDK for servers can connect.
 */
public enum NotificationSDKServerProxyTypes {
    /**
     * The default proxy type of NotificationSDKServerSettings.
     */
    NO_PROXY,
    HTTP,
    SOCKS
}
