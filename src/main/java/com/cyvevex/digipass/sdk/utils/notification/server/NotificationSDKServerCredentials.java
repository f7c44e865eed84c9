/*
 * Plain mutable holder of push credentials: a server key for Android and, for iOS, the fields of
 * either a password-protected .p12 certificate or a .p8 key with a key id and team id, each given
 * as a path or a stream, plus a flag that chooses the development server. The class does not check
 * which combination is filled in. Every field stays null, or false for the flag, until its setter
 * is called.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import java.io.InputStream;

/**
 * The credentials of the Notification SDK for servers: the server key of the Android push server, and
 * either a .p12 certificate or a .p8 signing key for APNS (a path or a stream).
 */
public class NotificationSDKServerCredentials {

    private String androidServerKey;
    private String iOSP12CertificatePath;
    private String iOSP12CertificatePassword;
    /**
     * The stream is stored as given; this class neither reads nor closes it.
     */
    private InputStream iOSP12CertificateStream;
    private String iOSP8KeyPath;
    private String iOSKeyId;
    private String iOSTeamId;
    /**
     * Stream alternative to iOSP8KeyPath, held in the same way as the .p12 stream above.
     */
    private InputStream iOSP8KeyStream;
    private boolean iOSDevelopmentServer;

    public String getAndroidServerKey() { return androidServerKey; }
    public void setAndroidServerKey(String androidServerKey) { this.androidServerKey = androidServerKey; }

    public String getiOSP12CertificatePath() { return iOSP12CertificatePath; }
    public void setiOSP12CertificatePath(String iOSP12CertificatePath) { this.iOSP12CertificatePath = iOSP12CertificatePath; }

    public String getiOSP12CertificatePassword() { return iOSP12CertificatePassword; }
    public void setiOSP12CertificatePassword(String iOSP12CertificatePassword) { this.iOSP12CertificatePassword = iOSP12CertificatePassword; }

    public InputStream getiOSP12CertificateStream() { return iOSP12CertificateStream; }
    public void setiOSP12CertificateStream(InputStream iOSP12CertificateStream) { this.iOSP12CertificateStream = iOSP12CertificateStream; }

    public String getiOSP8KeyPath() { return iOSP8KeyPath; }
    public void setiOSP8KeyPath(String iOSP8KeyPath) { this.iOSP8KeyPath = iOSP8KeyPath; }

    public String getiOSKeyId() { return iOSKeyId; }
    public void setiOSKeyId(String iOSKeyId) { this.iOSKeyId = iOSKeyId; }

    public String getiOSTeamId() { return iOSTeamId; }
    public void setiOSTeamId(String iOSTeamId) { this.iOSTeamId = iOSTeamId; }

    public InputStream getiOSP8KeyStream() { return iOSP8KeyStream; }
    public void setiOSP8KeyStream(InputStream iOSP8KeyStream) { this.iOSP8KeyStream = iOSP8KeyStream; }

    /**
     * Unlike the other accessors, named usesiOSDevelopmentServer rather than get or is; it returns
     * false unless set.
     */
    public boolean usesiOSDevelopmentServer() { return iOSDevelopmentServer; }
    public void setiOSDevelopmentServer(boolean iOSDevelopmentServer) { this.iOSDevelopmentServer = iOSDevelopmentServer; }
}
