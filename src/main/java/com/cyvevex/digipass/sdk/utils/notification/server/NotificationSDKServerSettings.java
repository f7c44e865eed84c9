/*
 * Mutable holder of sender settings with defaults: at most 10 threads, a 60000 ms terminate
 * timeout, a 10000 ms connection timeout, no proxy with port 8080, no APNS mock and an Android
 * push URL on the loopback address. Setters store values without any range or null check.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;

/**
 * The settings of the Notification SDK for servers. Timeouts are in milliseconds.
 */
public class NotificationSDKServerSettings {

    private int threadMaxNumber = 10;
    /**
     * Declared long while connectionTimeout is int; 60000 ms is one minute.
     */
    private long terminateTimeout = 60000;
    private int connectionTimeout = 10000;
    private NotificationSDKServerProxyTypes proxyType = NotificationSDKServerProxyTypes.NO_PROXY;
    private String proxyHostname;
    /**
     * The default of 8080 is kept even while proxyType is NO_PROXY.
     */
    private int proxyPort = 8080;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Null unless set.
     */
    private ApnsServerMockConfiguration apnsServerMockConfiguration;
    /**
     * URL of the HTTP push server that Android notifications are posted to.
     */
    private String androidServerUrl = "http://127.0.0.1:8080/fcm/send";

    /**
     * No lower bound is checked, so zero or a negative count is stored as given.
     */
    public int getThreadMaxNumber() { return threadMaxNumber; }
    public void setThreadMaxNumber(int threadMaxNumber) { this.threadMaxNumber = threadMaxNumber; }

    public long getTerminateTimeout() { return terminateTimeout; }
    public void setTerminateTimeout(long terminateTimeout) { this.terminateTimeout = terminateTimeout; }

    public int getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }

    public NotificationSDKServerProxyTypes getProxyType() { return proxyType; }
    public void setProxyType(NotificationSDKServerProxyTypes proxyType) { this.proxyType = proxyType; }

    public String getProxyHostname() { return proxyHostname; }
    public void setProxyHostname(String proxyHostname) { this.proxyHostname = proxyHostname; }

    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    public String getProxyUsername() { return proxyUsername; }
    public void setProxyUsername(String proxyUsername) { this.proxyUsername = proxyUsername; }

    public String getProxyPassword() { return proxyPassword; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }

    public ApnsServerMockConfiguration getApnsServerMockConfiguration() { return apnsServerMockConfiguration; }
    public void setApnsServerMockConfiguration(ApnsServerMockConfiguration apnsServerMockConfiguration) { this.apnsServerMockConfiguration = apnsServerMockConfiguration; }

    /**
     * Returns port 8080 of the loopback address until setAndroidServerUrl is called, so by default
     * posts go to the same host.
     */
    public String getAndroidServerUrl() { return androidServerUrl; }
    public void setAndroidServerUrl(String androidServerUrl) { this.androidServerUrl = androidServerUrl; }
}
