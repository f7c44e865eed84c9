package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

import java.io.ByteArrayOutputStream;

/**
 * The cryptography of the secure channel: key blocks, payload keys, message body encryption
 * (AES-CTR with the nonce) and the authentication tag (HMAC-SHA-256).
 */
public final class SecureChannelCrypto {

    private SecureChannelCrypto() {
    }

    /**
     * Encrypts one 16-byte block (the data, zero-padded) with AES under the key.
     */
    public static byte[] encryptBlock(byte[] key, byte[] data) {
        byte[] block = new byte[16];
        // Data longer than 16 bytes is cut to its first 16 bytes. Shorter data is zero-padded.
        System.arraycopy(data, 0, block, 0, Math.min(16, data.length));
        return cryptBlock(true, key, block, (byte) 1);
    }

    /**
     * AES encryption or decryption of data in the given mode (1 = ECB, 2 = CBC with a zero IV).
     */
    public static byte[] cryptBlock(boolean encrypt, byte[] key, byte[] data, byte mode) {
        return encrypt ? UtilitiesSDK.encrypt((byte) 3, mode, key, null, data).getOutputData()
                : UtilitiesSDK.decrypt((byte) 3, mode, key, null, data).getOutputData();
    }

    /**
     * The key block bound to the Digipass serial number and the given PIN or platform fingerprint.
     */
    public static byte[] buildKeyBlock(DigipassActivator digipass, String pin) {
        // The same serial number and PIN always give the same key. A null pin is concatenated as
        // the text "null".
        byte[] hash = UtilitiesSDK.hash((byte) 3, (digipass.digipassParams.serialNumber + pin).getBytes()).getOutputData();
        byte[] key = OtpGenerator.CodecUtils.subBytes(hash, 0, 16);
        // Only the full hash is cleared here. The caller must clear the returned 16-byte key, as
        // encryptPayload and decryptPayload do with theirs.
        UtilitiesSDK.resetBytesArray(hash);
        return key;
    }

    /**
     * The key of the messages protected by the secondary secret, unwrapped with the key block.
     */
    public static byte[] encryptPayload(DigipassActivator digipass, String pin) {
        byte[] keyBlock = buildKeyBlock(digipass, pin);
        // Unwraps protectedSecondarySecret by CBC decryption with a zero IV, and clears the key
        // block straight after.
        byte[] key = cryptBlock(false, keyBlock, digipass.stateData.protectedSecondarySecret, (byte) 2);
        UtilitiesSDK.resetBytesArray(keyBlock);
        return key;
    }

    /**
     * The key of the activation messages (the license key), unwrapped with the key block.
     */
    public static byte[] decryptPayload(DigipassActivator digipass, String pin) {
        byte[] keyBlock = buildKeyBlock(digipass, pin);
        byte[] key = cryptBlock(false, keyBlock, digipass.stateData.protectedLicenseKey, (byte) 2);
        UtilitiesSDK.resetBytesArray(keyBlock);
        return key;
    }

    /**
     * Applies a template to the shared secret: the template's bytes replace the ones they cover.
     */
    public static void applyTemplate(byte[] sharedSecret, byte[] template) {
        // A null template leaves the secret as it is. A longer template fills only the secret's
        // length, and a shorter one leaves the remaining bytes untouched.
        if (template != null)
            System.arraycopy(template, 0, sharedSecret, 0, Math.min(template.length, sharedSecret.length));
    }

    /**
     * Serializes a message with the utilities' secure channel generator.
     */
    public static String generateMessage(SecureChannelMessage message) {
        UtilitiesSDKSecureChannelMessage utilitiesMessage = new UtilitiesSDKSecureChannelMessage();
        utilitiesMessage.protocolVersion = message.protocolVersion;
        utilitiesMessage.messageType = message.messageType;
        utilitiesMessage.protectionType = message.protectionType;
        utilitiesMessage.serialNumber = message.serialNumber;
        utilitiesMessage.nonce = message.nonce;
        utilitiesMessage.body = message.body;
        utilitiesMessage.authenticationTag = message.authenticationTag;
        utilitiesMessage.encrypted = message.encrypted;
        UtilitiesSDKSecureChannelGenerateResponse response = UtilitiesSDK.generateSecureChannelMessage(utilitiesMessage);
        // Any non-zero return code becomes -4999, and the generator's own code is not kept.
        if (response.getReturnCode() != 0)
            throw new DigipassException(-4999);
        return response.getMessage();
    }

    /**
     * Encrypts or decrypts the body of a message of protection type 1 with AES-CTR, the counter
     * block starting with the nonce. Other bodies are returned as they are.
     */
    public static String cryptMessage(boolean encrypt, SecureChannelMessage message, byte[] key) {
        // Only protection type 1 is encrypted. Any other type passes the body through unchanged in
        // both directions.
        if (message.protectionType != 1)
            return message.body;
        byte[] counter = new byte[16];
        byte[] nonce = UtilitiesSDK.hexaToBytes(message.nonce);
        // The counter block is up to 8 nonce bytes followed by zeros, and nonce bytes past 8 are
        // ignored. Encryption and decryption build the same block, so reusing a nonce with the
        // same key repeats the keystream.
        System.arraycopy(nonce, 0, counter, 0, Math.min(nonce.length, 8));
        byte[] body = UtilitiesSDK.hexaToBytes(message.body);
        byte[] result = encrypt ? UtilitiesSDK.encrypt((byte) 3, (byte) 4, key, counter, body).getOutputData()
                : UtilitiesSDK.decrypt((byte) 3, (byte) 4, key, counter, body).getOutputData();
        return UtilitiesSDK.bytesToHexa(result);
    }

    /**
     * The authentication tag: the first 16 bytes of HMAC-SHA-256 over the header fields, the nonce
     * and the body.
     */
    public static String computeMacTag(SecureChannelMessage message, byte[] key) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // write(int) keeps the low 8 bits, one byte per header field. The verifier must feed the
        // same order: version, type, protection, serial, nonce, body.
        data.write(message.protocolVersion);
        data.write(message.messageType);
        data.write(message.protectionType);
        // The serial is encoded in the platform's default charset.
        byte[] serial = message.serialNumber.getBytes();
        data.write(serial, 0, serial.length);
        byte[] nonce = UtilitiesSDK.hexaToBytes(message.nonce);
        data.write(nonce, 0, nonce.length);
        byte[] body = UtilitiesSDK.hexaToBytes(message.body);
        data.write(body, 0, body.length);
        byte[] mac = UtilitiesSDK.hmac((byte) 3, data.toByteArray(), key).getOutputData();
        // The tag is the first 16 of the 32 HMAC bytes, which is 32 hex characters.
        return UtilitiesSDK.bytesToHexa(OtpGenerator.CodecUtils.subBytes(mac, 0, 16));
    }

    /**
     * Checks the authentication tag of a protected message: -4071 if it does not match.
     */
    public static void verifyAuthenticationTag(SecureChannelMessage message, byte[] key) {
        // Protection type 0 skips the check entirely. Every other type must carry a matching tag.
        if (message.protectionType == 0)
            return;
        // The comparison ignores hex case, and a missing tag fails. The tag is computed over
        // message.body as it stands, so this must run on the body in the same form the sender
        // tagged.
        if (message.authenticationTag == null
                || !computeMacTag(message, key).equalsIgnoreCase(message.authenticationTag))
            throw new DigipassException(-4071);
    }
}
