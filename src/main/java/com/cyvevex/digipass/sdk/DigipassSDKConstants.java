package com.cyvevex.digipass.sdk;

// CHECKSTYLE:OFF (interface with only constants)
/**
 * Interface containing constants used in the DIGIPASS SDK.
 *
 */
public interface DigipassSDKConstants {

    /**
     * The product has not been activated yet.
     */
    byte STATUS_NOT_ACTIVATED = 0;

    /**
     * The product has been activated.
     */
    byte STATUS_ACTIVATED = 1;

    /**
     * The product is locked.
     */
    byte STATUS_LOCKED = 2;

    /**
     * The product generates invalid otp.
     */
    byte STATUS_GENERATE_INVALID_OTP = 3;

    /**
     * The product is pre-activated.
     */
    byte STATUS_PRE_ACTIVATED = 4;

    /**
     * The crypto application index for application 1.
     */
    int CRYPTO_APPLICATION_INDEX_APP_1 = 1;

    /**
     * The crypto application index for application 2.
     */
    int CRYPTO_APPLICATION_INDEX_APP_2 = 2;

    /**
     * The crypto application index for application 3.
     */
    int CRYPTO_APPLICATION_INDEX_APP_3 = 3;

    /**
     * The crypto application index for application 4.
     */
    int CRYPTO_APPLICATION_INDEX_APP_4 = 4;

    /**
     * The crypto application index for application 5.
     */
    int CRYPTO_APPLICATION_INDEX_APP_5 = 5;

    /**
     * The crypto application index for application 6.
     */
    int CRYPTO_APPLICATION_INDEX_APP_6 = 6;

    /**
     * The crypto application index for application 7.
     */
    int CRYPTO_APPLICATION_INDEX_APP_7 = 7;

    /**
     * The crypto application index for application 8.
     */
    int CRYPTO_APPLICATION_INDEX_APP_8 = 8;

    /**
     * Length of encryption key.
     */
    int LENGTH_ENCRYPTION_KEY = 16;

    /**
     * Maximum length for data fields.
     */
    int LENGTH_DATA_FIELD_MAX = 16;

    /**
     * Maximum length for data fields in enhanced security mode (32000 bytes).
     */
    int LENGTH_DATA_FIELD_MAX_ENHANCED_SECURITY = 32000;

    /**
     * Maximum length for a shared secret.
     */
    int LENGTH_SHARED_SECRET_MAX = 512;

    /**
     * Maximum length for a server public key (used in enhanced security mode).
     */
    int LENGTH_SERVER_PUBLIC_KEY_MAX = 1024;

    /**
     * Hash mechanism MD5.
     */
    byte HASH_MD5 = 1;

    /**
     * Hash mechanism SHA-1.
     */
    byte HASH_SHA_1 = 2;

    /**
     * Hash mechanism SHA-256.
     */
    byte HASH_SHA_256 = 3;

    /**
     * Cipher algorithm DES.
     */
    byte CIPHER_MECHANISM_DES = 1;

    /**
     * Cipher algorithm TDES.
     */
    byte CIPHER_MECHANISM_DES3 = 2;

    /**
     * Cipher algorithm AES.
     */
    byte CIPHER_MECHANISM_AES = 3;

    /**
     * Cipher mode ECB.
     */
    byte CIPHER_MODE_ECB = 1;

    /**
     * Cipher mode CBC.
     */
    byte CIPHER_MODE_CBC = 2;

    /**
     * Cipher mode CFB.
     */
    byte CIPHER_MODE_CFB = 3;

    /**
     * Cipher mode CTR.
     */
    byte CIPHER_MODE_CTR = 4;

    /**
     * The secure channel message type for license activation.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_LICENSE_ACTIVATION = 0;

    /**
     * The secure channel message type for instance activation.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_INSTANCE_ACTIVATION = 1;

    /**
     * The secure channel message type for deactivation.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_DEACTIVATION = 2;

    /**
     * The secure channel message type for request.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_REQUEST = 3;

    /**
     * The secure channel message type for response.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_RESPONSE = 4;

    /**
     * The secure channel message type for information message.
     */
    byte SECURE_CHANNEL_MESSAGE_TYPE_INFORMATION_MESSAGE = 0x24;

    /**
     * The jailbreak status when it`s not applicable.
     */
    byte JAILBREAK_STATUS_NA = (byte) 0x00;

    /**
     * The jailbreak status when the device is safe.
     */
    byte JAILBREAK_STATUS_SAFE = (byte) 0x01;

    /**
     * The jailbreak status when the device is not safe.
     */
    byte JAILBREAK_STATUS_UNSAFE = (byte) 0x02;

    /**
     * Minimum value for score.
     */
    byte SCORE_MIN = 0;

    /**
     * Maximum value for score.
     */
    byte SCORE_MAX = 7;

    /**
     * No protection of the secure channel message.
     */
    byte SECURE_CHANNEL_MESSAGE_PROTECTION_NONE = (byte) 0x00;

    /**
     * Protection of the secure channel message by HMAC and AES CTR encryption.
     */
    byte SECURE_CHANNEL_MESSAGE_PROTECTION_HMAC_AESCTR = (byte) 0x01;

    /**
     * Protection of the secure channel message by HMAC.
     */
    byte SECURE_CHANNEL_MESSAGE_PROTECTION_HMAC = (byte) 0x11;

}
// CHECKSTYLE:ON
