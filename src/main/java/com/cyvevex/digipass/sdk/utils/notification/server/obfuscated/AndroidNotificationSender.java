/*
 * Turns a Notification into a JSON data map, checks the map's UTF-8 size against the Android
 * limit, and posts {"to": token, "data": map} to the Android server URL in the settings through an
 * optional HTTP or SOCKS proxy. sendToDevice does the validation, the size check and the
 * serialization on the caller's thread, and throws on a bad configuration or an oversized payload.
 * The network call runs later on the executor, and post reports its outcome only through
 * notifySuccess or notifyFailure, never by throwing. The first entry of the server's "results"
 * array decides between success, -5425 and -5410.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

import com.eatthepath.json.JsonParser;
import com.eatthepath.json.JsonSerializer;
import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

/**
 * Android implementation of the sender: posts {to, data} as JSON to the push server URL of the settings,
 * with the server key, on the executor. The data keys are the ones the client reads.
 */
public final class AndroidNotificationSender extends NotificationSenderBase {

    public AndroidNotificationSender(final NotificationSDKServerCredentials credentials, final NotificationSDKServerSettings settings, final NotificationSDKServerCallbacks callbacks, final ExecutorService executorService) {
        super(credentials, settings, callbacks, executorService);
    }

    /**
     * Returns the size of the data of the given notification once it is formatted for the Android push server.
     * @param notification The notification.
     * @return The size in UTF-8 bytes of the JSON data.
     */
    public static int measurePayloadSize(final Notification notification) {
        // Only the data map is measured, not the "to" wrapper, so the Android limit applies to the
        // data alone, and a multi-byte character counts as several bytes.
        return JsonSerializer.writeJsonTextAsString(buildData(notification)).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Builds the data of the message, under the keys read by the client's NotificationIntentService.
     */
    private static Map<String, Object> buildData(final Notification notification) {
        // The LinkedHashMap keeps insertion order, so the JSON lists the keys as they are put. A
        // custom attribute with the same name as a built-in key replaces that value in place.
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("title", notification.getTitle());
        data.put("subject", notification.getSubject());
        data.put("vascoPayload", notification.getContent());
        // -1 means the notification has no identifier, and then no "notificationId" key is sent at
        // all; otherwise the number goes out as text, e.g. 42 becomes "42".
        if (notification.getIdentifier() != -1) {
            data.put("notificationId", String.valueOf(notification.getIdentifier()));
        }
        // The key is present only when heads-up is on, so the client has to treat a missing key as
        // off.
        if (notification.isAndroidHeadsUp()) {
            data.put("headsUp", "1");
        }
        for (final Entry<String, Object> customAttribute : notification.getCustomAttributes().entrySet()) {
            // String.valueOf turns every custom value into text, including null, which becomes
            // "null".
            data.put(customAttribute.getKey(), String.valueOf(customAttribute.getValue()));
        }
        return data;
    }

    public final void sendToDevice(final DeviceToken deviceToken, final Notification notification) throws NotificationSDKServerException {
        // Validation comes first, so a missing credentials object (-5404) or server key (-5405) is
        // thrown to the caller before anything is queued.
        validateConfiguration();

        final Map<String, Object> data = buildData(notification);
        // measurePayloadSize builds and serializes the data again from the same notification, and
        // a size over the limit throws -5422 here, synchronously.
        if (measurePayloadSize(notification) > NotificationSDKServer.MAX_PAYLOAD_LENGTH_ANDROID) {
            throw new NotificationSDKServerException(-5422);
        }
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("to", deviceToken.getToken());
        message.put("data", data);
        // The body is fixed to bytes now, so changes made to the notification after this call do
        // not reach the request.
        final byte[] body = JsonSerializer.writeJsonTextAsString(message).getBytes(StandardCharsets.UTF_8);
        final SendAttempt send = new SendAttempt(notification.getTrackingIdentifier(), deviceToken.getDeviceId());

        // The executor read here is whichever one setExecutor last stored; from this point on,
        // results arrive only through the callbacks.
        executor.execute(() -> post(body, send));
    }

    /**
     * Posts the message and reports the answer: -5425 if the device token is not registered, -5410 for
     * any other failure.
     */
    private void post(final byte[] body, final SendAttempt send) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(settings.getAndroidServerUrl()).openConnection(buildProxy());
            if (settings.getProxyUsername() != null) {
                // Proxy authentication is installed only when a username is set; a null password
                // is passed as an empty char array.
                connection.setAuthenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        String password = settings.getProxyPassword();
                        return new PasswordAuthentication(settings.getProxyUsername(), password == null ? new char[0] : password.toCharArray());
                    }
                });
            }
            // The same value in milliseconds bounds both the connect and the read; for
            // HttpURLConnection, 0 means no timeout.
            connection.setConnectTimeout(settings.getConnectionTimeout());
            connection.setReadTimeout(settings.getConnectionTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "key=" + credentials.getAndroidServerKey());
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream completes the request body before getResponseCode sends the
            // request and reads the status line.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            final int status = connection.getResponseCode();
            // Any status other than 200 counts as a failure, with the status in the cause, e.g.
            // "HTTP 401", and the reply body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                notifyFailure(send, new NotificationSDKServerException(-5410, new Throwable("HTTP " + status)));
                return;
            }
            final String answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final Object results = new JsonParser().parseJsonObject(answer).get("results");
            // Only the first result is checked because each message has a single "to". A missing
            // or empty "results" array leaves error null and counts as success. For example,
            // {"results":[{"error":"NotRegistered"}]} gives -5425.
            final Object error = results instanceof List && !((List<?>) results).isEmpty() ? ((Map<?, ?>) ((List<?>) results).get(0)).get("error") : null;
            if (error == null) {
                notifySuccess(send);
            } else if ("NotRegistered".equals(error)) {
                notifyFailure(send, new NotificationSDKServerException(-5425, new Throwable(String.valueOf(error))));
            } else {
                notifyFailure(send, new NotificationSDKServerException(-5410, new Throwable(String.valueOf(error))));
            }
        } catch (Exception e) {
            // Connection errors, JSON parse errors and cast errors on an unexpected reply shape
            // all end here as -5410, with the original exception as the cause.
            notifyFailure(send, new NotificationSDKServerException(-5410, e));
        }
    }

    private Proxy buildProxy() {
        // Any proxy type other than NO_PROXY and HTTP is mapped to SOCKS.
        if (settings.getProxyType() == NotificationSDKServerProxyTypes.NO_PROXY) {
            return Proxy.NO_PROXY;
        }
        final Proxy.Type type = settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        return new Proxy(type, new InetSocketAddress(settings.getProxyHostname(), settings.getProxyPort()));
    }

    /**
     * @throws NotificationSDKServerException With error code -5404 without credentials, -5405 without an Android server key.
     */
    @Override
    final void validateConfiguration() throws NotificationSDKServerException {
        if (credentials == null) {
            throw new NotificationSDKServerException(-5404);
        }
        if (DeviceToken.isNullOrEmpty(credentials.getAndroidServerKey())) {
            throw new NotificationSDKServerException(-5405);
        }
    }
}
