package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A device token parsed from a notification identifier, in hexadecimal:
 * format (1 byte, 01), version (1 byte), details length (2 bytes), platform (1 byte: 1 Android, 2 iOS),
 * tag 02, value length (2 bytes), value. Version 00 gives the value in hexadecimal, version 01 in Base64;
 * the value length is the number of bytes of the value.
 */
public final class DeviceToken {

    private final String deviceId;
    private final int platformId;
    private final String token;

    private DeviceToken(final String deviceId, final int platformId, final String token) {
        this.deviceId = deviceId;
        this.platformId = platformId;
        this.token = token;
    }

    /**
     * Parses a notification identifier.
     * @param identifier The notification identifier.
     * @return The device token.
     * @throws NotificationSDKServerException With error code -5403 if the identifier cannot be parsed.
     */
    public static DeviceToken fromIdentifier(final String identifier) throws NotificationSDKServerException {
        // The first 16 hex digits are the fixed 8-byte header, and the value starts at offset 16.
        // Example: "0100000001020002" + "6162" is version 00, Android, 2 bytes, token "ab".
        if (isNullOrEmpty(identifier) || identifier.length() < 16 || !isHexString(identifier.substring(0, 16))) {
            throw new NotificationSDKServerException(-5403);
        }
        int format = Integer.parseInt(identifier.substring(0, 2), 16);
        int version = Integer.parseInt(identifier.substring(2, 4), 16);
        // Digits 4 to 8, the details length, are skipped and never checked.
        int platformId = Integer.parseInt(identifier.substring(8, 10), 16);
        int tag = Integer.parseInt(identifier.substring(10, 12), 16);
        int length = Integer.parseInt(identifier.substring(12, 16), 16);
        String value = identifier.substring(16);
        // An empty value is rejected even when the declared length is 0000.
        if (format != 1 || tag != 2 || value.isEmpty()) {
            throw new NotificationSDKServerException(-5403);
        }

        byte[] bytes;
        // A version 00 value that is not even-length hexadecimal falls to the error branch, as
        // does any version other than 00 and 01.
        if (version == 0 && isHexString(value) && value.length() % 2 == 0) {
            bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
        } else if (version == 1) {
            try {
                bytes = Base64.getDecoder().decode(value);
            } catch (IllegalArgumentException e) {
                throw new NotificationSDKServerException(-5403, e);
            }
        } else {
            throw new NotificationSDKServerException(-5403);
        }
        // The length counts decoded bytes. For example, the Base64 value "YWJj" decodes to 3
        // bytes, so it needs length 0003.
        if (bytes.length != length) {
            throw new NotificationSDKServerException(-5403);
        }

        // An APNS token is used in its hexadecimal form; other tokens are UTF-8 text.
        return new DeviceToken(identifier, platformId, platformId == 2 ? value : new String(bytes, StandardCharsets.UTF_8));
    }

    /** @return The notification identifier this token was parsed from. */
    public String getDeviceId() {
        // The whole identifier, which the callbacks report as the device id.
        return deviceId;
    }

    /** @return The platform: 1 Android, 2 iOS. */
    public int getPlatformId() {
        return platformId;
    }

    /** @return The token of the push service. */
    public String getToken() {
        return token;
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isHexString(final String value) {
        // An empty string fails, since the pattern needs at least one digit.
        return value != null && value.matches("[0-9A-Fa-f]+");
    }
}
