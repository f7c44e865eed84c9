/*
 * Builds the registration payload handed to the app after a successful Firebase registration, as a
 * string of hex header fields followed by the encoded token. Because the constants are fixed, the
 * output always begins "0101000301", followed by "02", the token's UTF-8 byte length as four hex
 * digits, and then the encoded token bytes.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.notification.obfuscated.NotificationUtils;

import java.nio.charset.StandardCharsets;
import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;

public class RegistrationRecord {

    //Common
    final private int DING_FORMAT = 1;

    //Ding v1
    final private int VERSION1 = 1;
    final private int TLV_REGISTRATION_ID = 2;
    final private int EPR_TYPE_FCM = 1;

    protected int format;
    protected String registrationId = null;

    /**
     * The constructor is protected, so only classes in this package, such as
     * NotificationSDKClient, or subclasses can create a record.
     */
    protected RegistrationRecord() {
        format = 0;
    }

    public String buildPayload() throws NotificationSDKClientException {
        StringBuilder builder = new StringBuilder();

        //Ding
        builder.append(String.format("%02X", (byte) DING_FORMAT));

        //Ding V1
        int payloadTLVSize = 3;
        // VERSION1, the value 3 and the FCM type format as "01", "0003" and "01", and none of
        // these depends on the token.
        builder.append(String.format("%02X%04X%02X", (byte) VERSION1, (short) payloadTLVSize, (byte) EPR_TYPE_FCM));

        //Ding V1 payload evolving on EPRTypeX.
        //FCM -> Only Registration ID
        builder.append(buildFCMPayload());
        return builder.toString();
    }

    public void setRegistrationId(String registrationID) {
        this.registrationId = registrationID;
    }

    //Private

    private String buildFCMPayload() throws NotificationSDKClientException {
        // A null or empty id throws the identifier-invalid error, which NotificationSDKClient then
        // passes to the listener.
        if (!NotificationUtils.isNullOrEmpty(registrationId)) {
            byte[] bytes = registrationId.getBytes(StandardCharsets.UTF_8);
            // The length counts the raw UTF-8 bytes rather than the encoded text; for example, a
            // 152-byte token gives the header "020098".
            int size = bytes.length;
            String registrationIdBase64 = NotificationUtils.encode(bytes);
            //DingV1
            return String.format("%02X%04X", (byte) TLV_REGISTRATION_ID, size) + registrationIdBase64;
        } else {
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.VASCO_NOTIFICATION_IDENTIFIER_INVALID);
        }
    }
}
