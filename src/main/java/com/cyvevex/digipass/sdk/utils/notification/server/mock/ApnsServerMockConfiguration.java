package com.cyvevex.digipass.sdk.utils.notification.server.mock;

/**
 * Points the iOS sender at a mock APNS server (for instance Pushy's MockApnsServer) in place of the APNs servers.
 */
public class ApnsServerMockConfiguration {

    /**
     * All fields are final and stored without checks; a null url or path is kept as given.
     */
    private final String url;
    private final int port;
    private final String trustedServerCertificateChainPath;

    /**
     * @param url The host name of the mock server.
     * @param port The port of the mock server.
     * @param trustedServerCertificateChainPath The path of the PEM file holding the certificate chain the mock server presents.
     */
    public ApnsServerMockConfiguration(String url, int port, String trustedServerCertificateChainPath) {
        this.url = url;
        this.port = port;
        this.trustedServerCertificateChainPath = trustedServerCertificateChainPath;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getTrustedServerCertificateChainPath() {
        return trustedServerCertificateChainPath;
    }
}
