package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

import com.eatthepath.json.JsonSerializer;
import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.proxy.HttpProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.ProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.Socks5ProxyHandlerFactory;
import com.eatthepath.pushy.apns.util.ApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * APNS implementation of the sender.
 */
public final class ApnsNotificationSender extends NotificationSenderBase {

    public ApnsNotificationSender(final NotificationSDKServerCredentials credentials, final NotificationSDKServerSettings settings, final NotificationSDKServerCallbacks callbacks, final ExecutorService executorService) {
        super(credentials, settings, callbacks, executorService);

        // validate the configuration (catch possible issues early), and create the APNS client beforehand if everything matches.
        try {
            // Errors here are swallowed so construction never fails.
            validateConfiguration();
            initApnsClient();
        } catch (Exception e2) {
            // ignored here; configuration errors surface again when a notification is sent.
        }
    }

    /**
     * Returns the size of the given notification once it is formatted for APNS.
     * @param notification The notification.
     * @return The size of the formatted notification.
     * @throws NotificationSDKServerException If the notification is invalid.
     */
    public static int measurePayloadSize(final Notification notification) throws NotificationSDKServerException {

        final int payloadSize;
        try {
            // The size is counted in UTF-8 bytes of the final, possibly truncated payload.
            payloadSize = buildPayload(notification).getBytes(StandardCharsets.UTF_8).length;

        } catch (final NotificationSDKServerException e1) {
            throw e1;

        } catch (final Exception e2) {
            // Any unexpected failure while building or measuring is wrapped with a single error
            // code.
            throw new NotificationSDKServerException(-5400, e2);
        }

        return payloadSize;
    }

    /**
     * Builds the APNS payload from the given notification content.
     * @param notification The notification.
     * @return The JSON-formatted payload.
     * @throws NotificationSDKServerException If the notification is invalid.
     */
    private static String buildPayload(final Notification notification) throws NotificationSDKServerException {

        final ApnsPayloadBuilder payloadBuilder = new TruncatingPayloadBuilder()
                .addCustomProperty("vascoPayload", notification.getContent())
                .setAlertBody(notification.getSubject())
                .setAlertTitle(notification.getTitle())
                .setSound("default")
                .setBadgeNumber(notification.getIOSBadge());

        // Custom attributes are added after vascoPayload, so a custom attribute with that key
        // replaces the content.
        for (final Entry<String, Object> customAttribute : notification.getCustomAttributes().entrySet()) {
            payloadBuilder.addCustomProperty(customAttribute.getKey(), customAttribute.getValue());
        }

        // build the payload if it is valid.
        try {
            return payloadBuilder.build();

        } catch (final IllegalArgumentException e) {
            // Oversized payloads that cannot be truncated arrive here as IllegalArgumentException
            // from the builder.
            throw new NotificationSDKServerException(-5422);
        }
    }

    /** APNS client. */
    private ApnsClient apnsClient;

    /** While this latch is locked, the sender is sending a notification. */
    private CountDownLatch pendingSends;

    /**
     * Checks whether any .p12 credential parameter is set (file existence is not checked).
     * @param credentials The credentials.
     * @return The boolean.
     */
    private static boolean hasP12Credentials(final NotificationSDKServerCredentials credentials) {
        // Either .p12 field being non-null counts as configuring that scheme, even if the other is
        // missing.
        return !(credentials.getiOSP12CertificatePath() == null && credentials.getiOSP12CertificatePassword() == null);
    }

    /**
     * Checks whether any .p8 credential parameter is set (file existence is not checked).
     * @param credentials The credentials.
     * @return The boolean.
     */
    private static boolean hasP8Credentials(final NotificationSDKServerCredentials credentials) {
        // Any one of the three .p8 fields being non-null counts as configuring that scheme.
        return !(credentials.getiOSP8KeyPath() == null && credentials.getiOSKeyId() == null && credentials.getiOSTeamId() == null);
    }

    public final void sendToDevice(final DeviceToken deviceToken, final Notification notification) throws NotificationSDKServerException {

        try {
            // Validation is repeated on each send so configuration errors ignored in the
            // constructor surface here.
            validateConfiguration();

            // the device token must be valid.
            String deviceTokenString = TokenUtil.sanitizeTokenString(deviceToken.getToken());

            // A sanitized APNS device token must be exactly 64 hex characters; anything else is
            // rejected before the client is used.
            if (DeviceToken.isNullOrEmpty(deviceTokenString) || !DeviceToken.isHexString(deviceTokenString) || deviceTokenString.length() != 64) {
                throw new NotificationSDKServerException(-5403);
            }

            // an iOS bundle ID must be given.
            String topic = notification.getiOSBundleId();

            if (topic == null) {
                throw new NotificationSDKServerException(-5426);
            }

            String payload = buildPayload(notification);
            // Without a time to live the notification expires after the library's default
            // expiration period from now.
            Instant validUntil = notification.getTimeToLive() == null ? Instant.now().plus(SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD) : notification.getTimeToLive().toInstant();

            SimpleApnsPushNotification sendable;

            // An identifier of -1 lets APNS assign the notification ID; any other value is sent as
            // the APNS ID with immediate priority.
            if (notification.getIdentifier() == -1) {
                sendable = new SimpleApnsPushNotification(deviceTokenString, topic, payload, validUntil);

            } else {
                String apnsId = String.valueOf(notification.getIdentifier());
                sendable = new SimpleApnsPushNotification(deviceTokenString, topic, payload, validUntil, DeliveryPriority.IMMEDIATE, apnsId);
            }

            SendAttempt send = new SendAttempt(notification.getTrackingIdentifier(), deviceToken.getDeviceId());

            // The client is created lazily if construction-time creation failed, so a corrected
            // configuration can still be used on later sends.
            if (this.apnsClient == null) {
                initApnsClient();
            }

            addPendingSend();

            // send to the device and wait for the callback to be called.
            this.apnsClient.sendNotification(sendable).whenComplete((response, cause) -> {
                try {
                    if (response != null) {
                        if (response.isAccepted()) {
                            // success.
                            notifySuccess(send);

                        } else {
                            // a token invalidation timestamp means the device token is no longer registered,
                            // which is reported with its own error code.
                            final Throwable errorCause = new Throwable(String.valueOf(response.getRejectionReason()));
                            // A present invalidation timestamp means the device token is no longer
                            // registered, which is reported with its own error code.
                            if (!response.getTokenInvalidationTimestamp().isPresent()) {
                                failSend(send, -5411, errorCause);

                            } else {
                                failSend(send, -5425, errorCause);
                            }
                        }

                    } else {
                        // communication error.
                        failSend(send, -5411, cause);
                    }

                } catch (Exception e) {
                    failSend(send, -5411, e);

                } finally {
                    // Runs in finally so the pending counter is released on every outcome,
                    // including exceptions thrown by the callbacks.
                    markSendComplete();
                }
            });

        } catch (NotificationSDKServerException e) {
            throw e;

        } catch (Exception e) {
            throw new NotificationSDKServerException(-5411, e);
        }
    }

    /**
     * Marks the given send attempt as failed.
     * @param attempt The send attempt.
     * @param errorCode The error code sent to the callback if needed.
     * @param cause The cause of the error.
     */
    private void failSend(final SendAttempt attempt, final int errorCode, final Throwable cause) {
        notifyFailure(attempt, new NotificationSDKServerException(errorCode, cause));
    }

    /**
     * Instantiates the APNS client.
     * @throws InvalidKeyException If the private key (.p8) or certificate (.p12) is invalid.
     * @throws NoSuchAlgorithmException If the client is unable to find the algorithm in order to open a secured streams.
     * @throws IOException If the client was unable to read the private key or certificate.
     */
    private void initApnsClient() throws InvalidKeyException, NoSuchAlgorithmException, IOException {

        // Resetting the latch with the client means counts from an earlier client do not carry
        // over.
        pendingSends = new CountDownLatch(0); // reset the pending send counter.

        final ApnsClientBuilder clientBuilder = new ApnsClientBuilder();

        // production or development server.
        String serverName = credentials.usesiOSDevelopmentServer() ? ApnsClientBuilder.DEVELOPMENT_APNS_HOST : ApnsClientBuilder.PRODUCTION_APNS_HOST;
        int serverPort = ApnsClientBuilder.DEFAULT_APNS_PORT;

        // possible mock server.
        ApnsServerMockConfiguration mockConfig = settings.getApnsServerMockConfiguration();

        if (hasMockServer(mockConfig)) {
            serverName = mockConfig.getUrl();
            serverPort = mockConfig.getPort();
        }

        clientBuilder.setApnsServer(serverName, serverPort);

        // possible mock server certificate chain.
        if (hasMockTrustChain(mockConfig)) {
            clientBuilder.setTrustedServerCertificateChain(new File(mockConfig.getTrustedServerCertificateChainPath()));
        }

        // possible proxy.
        if (settings.getProxyType() != NotificationSDKServerProxyTypes.NO_PROXY) {

            InetSocketAddress proxyAddress = new InetSocketAddress(settings.getProxyHostname(), settings.getProxyPort());
            ProxyHandlerFactory proxyFactory;

            if (settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP) {
                proxyFactory = new HttpProxyHandlerFactory(proxyAddress, settings.getProxyUsername(), settings.getProxyPassword());

            } else {
                proxyFactory = new Socks5ProxyHandlerFactory(proxyAddress, settings.getProxyUsername(), settings.getProxyPassword());
            }

            clientBuilder.setProxyHandlerFactory(proxyFactory);
        }

        // possible timeout.
        if (settings.getConnectionTimeout() != 0) {
            clientBuilder.setConnectionTimeout(Duration.ofMillis(settings.getConnectionTimeout()));
        }

        // apns authentication scheme - .p12 if configured, .p8 otherwise.
        if (hasP12Credentials(credentials)) {
            String p12Password = credentials.getiOSP12CertificatePassword();

            // A stream, when given, is used in place of the path.
            if (credentials.getiOSP12CertificateStream() != null) {
                clientBuilder.setClientCredentials(credentials.getiOSP12CertificateStream(), p12Password);

            } else {
                // relative paths are resolved against the current working directory.
                String p12Path = credentials.getiOSP12CertificatePath().trim();
                clientBuilder.setClientCredentials(new File(p12Path), p12Password);
            }

        } else {
            String keyId = credentials.getiOSKeyId();
            String teamId = credentials.getiOSTeamId();

            if (credentials.getiOSP8KeyStream() != null) {
                clientBuilder.setSigningKey(ApnsSigningKey.loadFromInputStream(credentials.getiOSP8KeyStream(), teamId, keyId));

            } else {
                // relative paths are resolved against the current working directory.
                clientBuilder.setSigningKey(ApnsSigningKey.loadFromPkcs8File(new File(credentials.getiOSP8KeyPath()),	teamId, keyId));
            }
        }

        apnsClient = clientBuilder.build();
    }

    public final void shutdown(final boolean closeClient) throws InterruptedException {

        // wait (up to a minute) for pending send attempts to complete.
        if (pendingSends != null) {
            // Waits at most 60 seconds; sends still pending after that are not waited for.
            pendingSends.await(60000L, TimeUnit.MILLISECONDS);
        }

        if (apnsClient != null) {
            // the client is only closed when requested.
            if (closeClient) {
                apnsClient.close();
            }
        }
    }

    @Override
    final void validateConfiguration() throws NotificationSDKServerException {

        if (credentials == null) {
            throw new NotificationSDKServerException(-5404);
        }

        // check for either authentication scheme - also perform various validations.
        final boolean hasP12 = hasP12Credentials(credentials);
        final boolean hasP8 = hasP8Credentials(credentials);

        // Exactly one scheme must be set before its individual fields are checked.
        checkAuthSchemes(hasP12, hasP8);

        if (hasP12) {
            checkP12Files();
        }

        if (hasP8) {
            checkP8Files();
        }
    }

    /**
     * Checks that one and only one set of authentication scheme is set.
     * @param hasP12 If there are .p12 credentials.
     * @param hasP8 If there are .p8 credentials.
     * @throws NotificationSDKServerException If none or both authentication schemes are set.
     */
    private static void checkAuthSchemes(final boolean hasP12, final boolean hasP8) throws NotificationSDKServerException {

        // P8 and P12 files are optional, but are mutually exclusive and one of them must be specified.
        if (!(hasP12 || hasP8)) {
            throw new NotificationSDKServerException(-5406, new Throwable("An authentication scheme must be configured"));
        }

        if (hasP12 && hasP8) {
            throw new NotificationSDKServerException(-5406, new Throwable("Only one authentication scheme must be configured"));
        }
    }

    /**
     * Checks that the given .p12 certificate file is valid and can be read.
     * @throws NotificationSDKServerException If the certificate cannot be read (non-existing file, values empty, etc.).
     */
    private void checkP12Files() throws NotificationSDKServerException {
        String p12Path = credentials.getiOSP12CertificatePath();
        String p12Password = credentials.getiOSP12CertificatePassword();

        // a path or a stream, and a password, are required.
        if ((DeviceToken.isNullOrEmpty(p12Path) && credentials.getiOSP12CertificateStream() == null) || DeviceToken.isNullOrEmpty(p12Password)) {
            throw new NotificationSDKServerException(-5406,
                new Throwable("p12 file path or p12 password missing"));

        } else {
            // a provided stream is not checked.
            File p12 = null;

            // File existence is only checked when no stream was supplied.
            if (credentials.getiOSP12CertificateStream() == null) {
                p12 = new File(p12Path);

                if (!p12.exists() || !p12.isFile()) {
                    throw new NotificationSDKServerException(-5406,
                        new Throwable("p12 file does not exist"));
                }
            }
        }
    }

    /**
     * Checks that the given .p8 private key file is correct and can be read.
     * @throws NotificationSDKServerException If the key cannot be read (non-existing file, values empty, etc.).
     */
    private void checkP8Files() throws NotificationSDKServerException {
        String p8Path = credentials.getiOSP8KeyPath();
        String keyId = credentials.getiOSKeyId();
        String teamId = credentials.getiOSTeamId();

        // a path or a stream, a key ID and a team ID are required.
        if ((DeviceToken.isNullOrEmpty(p8Path) && credentials.getiOSP8KeyStream() == null) || DeviceToken.isNullOrEmpty(keyId) || DeviceToken.isNullOrEmpty(teamId)) {
            throw new NotificationSDKServerException(-5406,
                new Throwable("p8 file path, key ID or team ID missing"));

        } else {
            // a provided stream is not checked.
            File p8 = null;
            // File existence is only checked when no stream was supplied.
            if (credentials.getiOSP8KeyStream() == null) {
                p8 = new File(p8Path);
                if (!p8.exists() || !p8.isFile()) {
                    throw new NotificationSDKServerException(-5406,
                        new Throwable("p8 file does not exist"));
                }
            }
        }
    }

    /**
     * Locks the shutdown latch while a send attempt is being performed.
     */
    private synchronized void addPendingSend() {
        // Each pending send replaces the latch with one counting one more; shutdown waits on
        // whichever latch is current when it starts.
        int count = (int) pendingSends.getCount();
        pendingSends = new CountDownLatch(count + 1);
    }

    /**
     * Unlocks the shutdown latch when a send attempt is completed.
     */
    private synchronized void markSendComplete() {
        pendingSends.countDown();
    }

    /**
     * A mock APNS server is considered valid if there is an URL and a positive port number.
     * @param mockConfig The mock configuration.
     * @return The boolean.
     */
    private static boolean hasMockServer(final ApnsServerMockConfiguration mockConfig) {
        return !(mockConfig == null || DeviceToken.isNullOrEmpty(mockConfig.getUrl()) || mockConfig.getPort() <= 0);
    }

    /**
     * A mock APNS server certificate chain is considered valid if there is a non-empty certificate path.
     * @param mockConfig The mock configuration.
     * @return The boolean.
     */
    private static boolean hasMockTrustChain(final ApnsServerMockConfiguration mockConfig) {
        return !(mockConfig == null || DeviceToken.isNullOrEmpty(mockConfig.getTrustedServerCertificateChainPath()));
    }

    /**
     * Payload builder that truncates the alert body so that the payload fits the 4096 bytes size limit imposed by APNS.
     */
    static final class TruncatingPayloadBuilder extends SimpleApnsPayloadBuilder {

        /** Buffered JSON header. */
        private final CharArrayWriter jsonBuffer = new CharArrayWriter(0x400);
        /** Set when {@link #setAlertBody(String)} is called. */
        private String alertBody = null;

        private TruncatingPayloadBuilder() {}

        /**
         * Keeps the alert body in order to truncate it later if needed.
         */
        @Override
        public final ApnsPayloadBuilder setAlertBody(final String alertBody) {
            // keep a reference to the alert body in order to truncate it if necessary.
            this.alertBody = alertBody;
            return super.setAlertBody(alertBody);
        }

        /**
         * Similar to {@link SimpleApnsPayloadBuilder#build()}, but truncates the message
         * body alert key if the payload exceeds the maximum size limit.
         */
        @Override
        public final String build() {
            try {
                Map<String, Object> payload = buildPayloadMap();

                // serialize payload for byte-size check.
                jsonBuffer.reset();
                jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));
                String payloadJson = jsonBuffer.toString();
                int payloadByteSize = payloadJson.getBytes(StandardCharsets.UTF_8).length;

                // The 4096-byte limit is compared against UTF-8 bytes, not chars, since multi-byte
                // text can exceed it with fewer characters.
                if (payloadByteSize <= NotificationSDKServer.MAX_PAYLOAD_LENGTH_IOS) {
                    return payloadJson;

                } else {
                    // payload is too large, and needs truncating.
                    if (alertBody == null) {
                        // this case cannot be handled by the builder.
                        throw new IllegalArgumentException(String.format("Payload size is %d bytes (with a maximum of %d bytes) and cannot be shortened.", payloadByteSize, NotificationSDKServer.MAX_PAYLOAD_LENGTH_IOS));
                    }

                    // clear the message body in order to compute the remaining size needed for it.
                    setAlertMessage(payload, "");

                    jsonBuffer.reset();
                    jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));
                    payloadByteSize = jsonBuffer.toString().getBytes(StandardCharsets.UTF_8).length;

                    // At or above 4096 no room remains even for the ellipsis, so the payload
                    // cannot be saved by truncation.
                    if (payloadByteSize >= NotificationSDKServer.MAX_PAYLOAD_LENGTH_IOS) {
                        throw new IllegalArgumentException("Payload exceeds maximum size even with an empty message body.");
                    }

                    // start filling the message body. "\u2026" is the ellipsis appended to signal the description is truncated.
                    final String ellipsis = "\u2026";
                    // The ellipsis is 3 bytes in UTF-8, so with an empty-body payload of 1000
                    // bytes the body may use 4096 - 1000 - 3 = 3093 bytes.
                    final int freeByteSize = NotificationSDKServer.MAX_PAYLOAD_LENGTH_IOS - payloadByteSize - ellipsis.getBytes(StandardCharsets.UTF_8).length;
                    final String truncatedBody = alertBody.substring(0, findTruncationIndex(alertBody, freeByteSize));

                    setAlertMessage(payload, truncatedBody + ellipsis);

                    jsonBuffer.reset();
                    jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));

                    return jsonBuffer.toString();
                }

            } catch (final IOException e) {
                throw new IllegalArgumentException("Unable to write payload", e);
            }
        }

        /**
         * Writes the given message into the JSON payload.
         * @param payload The payload.
         * @param message The message body to write.
         */
        private static void setAlertMessage(final Map<String, Object> payload, final String message) {
            // the message body is under "aps" --> "alert", either as a string or as the "body" entry of a dictionary.
            final Map<String, Object> apsProperties = (Map<String, Object>) payload.get("aps");
            final Object alertObject = apsProperties.get("alert");

            if (alertObject != null) {
                if (alertObject instanceof String) {
                    // A plain string alert is replaced whole; a dictionary alert only has its
                    // "body" entry replaced, keeping title and other keys.
                    apsProperties.put("alert", message);

                } else {
                    final Map<String, Object> alertAsDictionary = (Map<String, Object>) alertObject;

                    // A dictionary without a body has nothing to truncate, so the oversized
                    // payload is rejected.
                    if (alertAsDictionary.get("body") != null) {
                        alertAsDictionary.put("body", message);

                    } else {
                        throw new IllegalArgumentException("Payload has no message body.");
                    }
                }

            } else {
                throw new IllegalArgumentException("Payload has no message body.");
            }
        }

        /**
         * Returns the number of leading characters that fit within the allowed number of bytes once JSON-escaped and UTF-8 encoded.
         * Handles escaped and multi-byte characters.
         * @param originalString Truncated string.
         * @param maximumBytes The maximum number of bytes allowed.
         * @return The truncation index.
         */
        private int findTruncationIndex(final String originalString, final int maximumBytes) {
            int iterator = 0;
            int byteCount = 0;

            while (iterator < originalString.length()) {
                final char nextChar = originalString.charAt(iterator);
                final int charSize;

                // JSON escapes quote, backslash and the five control characters with a short
                // two-character form, so each costs 2 bytes; this must match what JsonSerializer
                // emits or the truncated payload may still exceed 4096 bytes.
                if (nextChar == 0x22 || nextChar == 0x5C || nextChar == 0x08 || nextChar == 0x0C || nextChar == 0x0A || nextChar == 0x0D || nextChar == 0x09) {
                    charSize = 2;

                } else if (nextChar <= 0x1F || nextChar == 0x2028 || nextChar == 0x2029) {
                    charSize = 6;

                } else if (nextChar <= 0x7F) {
                    charSize = 1;

                } else if (nextChar <= 0x7FF) {
                    charSize = 2;

                } else if (!Character.isHighSurrogate(nextChar)) {
                    charSize = 3;

                } else {
                    charSize = 4;
                }

                // Stops before a character that would overflow, so the result never splits an
                // escape or a multi-byte sequence; a maximumBytes of 0 or less returns 0.
                if (byteCount + charSize > maximumBytes) {
                    break;
                }

                byteCount += charSize;

                // indicates 4 bytes were used to encode the character (because to the JDK,
                // a non-BMP character is actually 2 characters).
                if (Character.isHighSurrogate(nextChar)) {
                    iterator++;
                }

                iterator++;
            }

            return iterator;
        }
    }
}
