/*
 * Tests multi-device licence and instance activation and secure channel messages against
 * DigipassSDK, building the server's messages in the test itself. send serializes a message
 * through SecureChannelCrypto and parses it back with the SDK. licenseMessage and instanceMessage
 * build the two activation bodies on top of send. license and instance chain those bodies through
 * the SDK, and each call starts from a fresh licence. Most tests begin from the dynamic vector
 * that instance returns, then exchange messages protected under SECONDARY.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.DigipassVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.models.SecureChannelConstants.Labels;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.junit.Test;

/**
 * Multi-device activation and secure channel messages, the server side built here with the
 * project's own generator and placeholder keys.
 */
public class SecureChannelTest {

    /**
     * The ten-character serial carried by every message; it is also the plaintext, zero-padded to
     * 16 bytes, behind the client response in licenseMessage.
     */
    private static final String SERIAL = PREFIX + SUFFIX;
    private static final String FINGERPRINT = "device-A";
    private static final String NONCE = "0102030405060708";
    /**
     * Copied by staticVector8 into bytes 37 to 52 of the instance static vector; the licence
     * body's client key is this value encrypted under a zero key.
     */
    private static final byte[] PROTECTED_KEY = bytes(0x5A, 16);
    /**
     * Shared licence key: it wraps both instance secrets, keys the instance message's protection,
     * and alone determines the check bytes.
     */
    private static final byte[] LICENSE_KEY = bytes(0x61, 16);
    private static final byte[] PRIMARY = bytes(0x72, 16);
    /**
     * Key for every device/server message after instance activation; the server side of the
     * information test opens messages with it too.
     */
    private static final byte[] SECONDARY = bytes(0x83, 16);

    /**
     * Three applications, the last at index 100 being the crypto application; index 2 takes four
     * input fields. flags2 lands in option byte 24.
     */
    private static byte[] instanceVector(int flags2) {
        return staticVector8(flags2, PROTECTED_KEY,
                application(1, 0x41, CODEWORD_CHALLENGE, 0x02, 1, 16, "CHALLENGE"),
                application(2, 0x41, CODEWORD_CHALLENGE, 0x02, 4, 16, "SIGNATURE"),
                application(100, 0x41, CODEWORD_CHALLENGE, 0x02, 1, 16, "CRYPTO"));
    }

    /**
     * The licence test swaps in a vector without 0x10 to get -4075, and one with 0x08 added for
     * the white-box case.
     */
    private static final byte[] SV = instanceVector(0x01 | 0x04 | 0x10);

    /**
     * Every call here encrypts a 16-byte block, and callers copy 16 bytes of the result into fixed
     * body slots.
     */
    private static byte[] aes(byte[] key, byte[] data) {
        return UtilitiesSDK.encrypt((byte) 3, (byte) 1, key, null, data).getOutputData();
    }

    /** Serializes the message (encrypting and tagging it under the given base key when protected) and parses it back. */
    private static SecureChannelMessage send(int type, int protection, String serial, String body, byte[] key, byte[] macLabel, byte[] encryptionLabel) {
        SecureChannelMessage message = new SecureChannelMessage();
        message.messageType = (byte) type;
        message.protectionType = (byte) protection;
        message.serialNumber = serial;
        message.nonce = NONCE;
        message.body = body;
        // Encrypt-then-MAC: the body is replaced by ciphertext first, so the tag is computed over
        // the encrypted message. Each step uses its own key, made by encrypting a label under the
        // base key. With protection 0 the key and labels are ignored, so callers pass null.
        if (protection == 1) {
            message.body = SecureChannelCrypto.cryptMessage(true, message, SecureChannelCrypto.encryptBlock(key, encryptionLabel));
            message.authenticationTag = SecureChannelCrypto.computeMacTag(message, SecureChannelCrypto.encryptBlock(key, macLabel));
        }
        // Returning the parsed message rather than the built one means tests see exactly what the
        // SDK read; the assertion checks the raw text survived the round trip.
        String raw = SecureChannelCrypto.generateMessage(message);
        SecureChannelMessage parsed = DigipassSDK.parseSecureChannelMessage(raw).getMessage();
        assertEquals(raw, parsed.rawData);
        return parsed;
    }

    /**
     * Default licence: the SV instance vector, with the client key encrypted under the zero key as
     * a white-box token expects.
     */
    private static SecureChannelMessage licenseMessage(int type, byte[] checkBytes) {
        return licenseMessage(type, checkBytes, SV, aes(new byte[16], PROTECTED_KEY));
    }

    /** The licence message body: payload type 1, key vector, check bytes, then the instance static vector; clientKey is the transformed protected key. */
    private static SecureChannelMessage licenseMessage(int type, byte[] checkBytes, byte[] sv, byte[] clientKey) {
        // "VDS1234567" is 10 bytes, so copyOf appends 6 zero bytes before encryption; the result
        // then serves as the key wrapping LICENSE_KEY.
        byte[] clientResponse = aes(clientKey, java.util.Arrays.copyOf(SERIAL.getBytes(), 16));
        // Layout: byte 0 is the payload type, 1 to 16 stay zero, 17 to 32 hold the wrapped licence
        // key, 33 to 35 stay zero, 36 to 38 hold the check bytes, then the static vector. 39 bytes
        // become 78 hex characters, the cut point used to swap the vector in the licence test.
        byte[] body = new byte[39 + sv.length];
        body[0] = 1;
        System.arraycopy(aes(clientResponse, LICENSE_KEY), 0, body, 17, 16);
        System.arraycopy(checkBytes, 0, body, 36, 3);
        System.arraycopy(sv, 0, body, 39, sv.length);
        // Sent in the clear; the caller's type goes through unchanged, so type 1 can provoke
        // -4070.
        return send(type, 0, SERIAL, hex(body), null, null, null);
    }

    private static byte[] checkBytes() {
        // Encrypting a zero block under LICENSE_KEY and keeping 3 bytes; sending three zero bytes
        // instead yields -4074.
        return java.util.Arrays.copyOf(aes(LICENSE_KEY, new byte[16]), 3);
    }

    private static MultiDeviceLicenseActivationResponse license() {
        MultiDeviceLicenseActivationResponse response = DigipassSDK.multiDeviceActivateLicense(
                licenseMessage(0, checkBytes()), null, FINGERPRINT, (byte) 1, 0);
        // Asserting success here makes any later test fail at its setup step rather than on a
        // misleading code.
        assertEquals(0, response.getReturnCode());
        return response;
    }

    /** The instance activation message: the device's derivation header (device type 1 on a plain JVM), the primary and secondary secrets under the licence key. */
    private static SecureChannelMessage instanceMessage(String fingerprint) {
        byte[] hash = UtilitiesSDK.hash((byte) 3, fingerprint.getBytes()).getOutputData();
        // The first four hash bytes, read big-endian as an unsigned value held in a long.
        long value = ((hash[0] & 0xFFL) << 24) | ((hash[1] & 0xFFL) << 16) | ((hash[2] & 0xFFL) << 8) | (hash[3] & 0xFFL);
        byte[] body = new byte[39];
        // Keeps the top 15 bits and appends a 5-bit low field set to 1. Example: 0x12345678 >> 17
        // gives 0x91A; << 5 gives 0x12340; OR 1 gives 0x12341, stored at bytes 1 to 4.
        putInt(body, 1, (int) (((value >> 17) << 5) | 1));
        body[5] = 1;
        // Primary at bytes 6 to 21, byte 22 zero, secondary at bytes 23 to 38, both encrypted
        // under LICENSE_KEY.
        System.arraycopy(aes(LICENSE_KEY, PRIMARY), 0, body, 6, 16);
        System.arraycopy(aes(LICENSE_KEY, SECONDARY), 0, body, 23, 16);
        return send(1, 1, SERIAL, hex(body), LICENSE_KEY, Labels.WHITEBOX_SECURE_CHECK_MSG, Labels.WHITEBOX_SECURE_RESPONSE_MSG);
    }

    private static byte[] instance() {
        MultiDeviceLicenseActivationResponse license = license();
        // The dynamic vector from licence activation is the input for instance activation, so the
        // two calls must run in this order.
        ActivationResponse response = DigipassSDK.multiDeviceActivateInstance(SV, license.getDynamicVector(),
                instanceMessage(FINGERPRINT), PASSWORD, FINGERPRINT);
        assertEquals(0, response.getReturnCode());
        return response.getDynamicVector();
    }

    @Test
    public void licenseActivation() {
        MultiDeviceLicenseActivationResponse response = license();
        // Status 4 after licence activation; instanceActivation expects status 1 once the instance
        // step follows.
        assertEquals(4, response.getStatus());
        assertArrayEquals(SV, response.getStaticVector());
        assertNotNull(response.getDeviceCode());
        DigipassPropertiesResponse properties = DigipassSDK.getDigipassProperties(SV, response.getDynamicVector());
        assertEquals(SERIAL, properties.getSerialNumber());
        assertEquals(1, properties.getDeviceType());
        // a white-box token transforms its protected key with the built-in tables (AES under the zero placeholder key)
        byte[] whiteBox = instanceVector(0x01 | 0x04 | 0x08 | 0x10);
        assertEquals(0, DigipassSDK.multiDeviceActivateLicense(licenseMessage(0, checkBytes(), whiteBox, aes(new byte[16], PROTECTED_KEY)),
                null, FINGERPRINT, (byte) 1, 0).getReturnCode());
        // Flipping one bit of the first protected-key byte, while the client key stays derived
        // from the original, gives -4074, the same code as zero check bytes.
        whiteBox[37] ^= 1;
        assertEquals(-4074, DigipassSDK.multiDeviceActivateLicense(licenseMessage(0, checkBytes(), whiteBox, aes(new byte[16], PROTECTED_KEY)),
                null, FINGERPRINT, (byte) 1, 0).getReturnCode());

        assertEquals(-4070, DigipassSDK.multiDeviceActivateLicense(licenseMessage(1, checkBytes()), null, FINGERPRINT, (byte) 1, 0).getReturnCode());
        assertEquals(-4074, DigipassSDK.multiDeviceActivateLicense(licenseMessage(0, new byte[3]), null, FINGERPRINT, (byte) 1, 0).getReturnCode());
        assertEquals(-4072, DigipassSDK.multiDeviceActivateLicense(licenseMessage(0, checkBytes()), null, FINGERPRINT, (byte) 3, 0).getReturnCode());
        // A non-null second argument ("00") yields -4073 where null succeeds.
        assertEquals(-4073, DigipassSDK.multiDeviceActivateLicense(licenseMessage(0, checkBytes()), "00", FINGERPRINT, (byte) 1, 0).getReturnCode());
        SecureChannelMessage noChannel = licenseMessage(0, checkBytes());
        // Keeps the first 78 hex characters (the 39-byte header) and appends a vector whose option
        // byte lacks 0x10.
        noChannel.body = noChannel.body.substring(0, 78) + hex(instanceVector(0x01 | 0x04));
        assertEquals(-4075, DigipassSDK.multiDeviceActivateLicense(noChannel, null, FINGERPRINT, (byte) 1, 0).getReturnCode());
        // a multi-device token is refused by the normal activation
        assertEquals(-4078, DigipassSDK.activateOffline(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, null).getReturnCode());
    }

    @Test
    public void instanceActivation() {
        byte[] dv = instance();
        assertEquals(1, DigipassSDK.getDigipassProperties(SV, dv).getStatus());
        // A separate licence-only vector, so each negative case below starts from a token ready
        // for instance activation.
        byte[] licensed = license().getDynamicVector();

        // The header is derived from "device-B" while the caller passes FINGERPRINT.
        assertEquals(-4077, DigipassSDK.multiDeviceActivateInstance(SV, licensed, instanceMessage("device-B"), PASSWORD, FINGERPRINT).getReturnCode());
        // Activating again on an already activated instance vector yields -4031.
        assertEquals(-4031, DigipassSDK.multiDeviceActivateInstance(SV, dv, instanceMessage(FINGERPRINT), PASSWORD, FINGERPRINT).getReturnCode());
        assertEquals(-4064, DigipassSDK.multiDeviceActivateInstance(SV, licensed, instanceMessage(FINGERPRINT), PASSWORD, "").getReturnCode());
        SecureChannelMessage otherSerial = instanceMessage(FINGERPRINT);
        // Only the serial field is changed after the message was built and protected; the body and
        // tag are those of the original.
        otherSerial.serialNumber = "VDS7654321";
        assertEquals(-4076, DigipassSDK.multiDeviceActivateInstance(SV, licensed, otherSerial, PASSWORD, FINGERPRINT).getReturnCode());
    }

    @Test
    public void parseMessage() {
        SecureChannelMessage message = send(3, 0, SERIAL, "A1B2", null, null, null);
        assertEquals(3, message.messageType);
        assertEquals(SERIAL, message.serialNumber);
        assertEquals(NONCE, message.nonce);
        assertEquals("A1B2", message.body);
        assertEquals(-4067, DigipassSDK.parseSecureChannelMessage(null).getReturnCode());
        // "0G" contains a non-hex character; "0001" below is valid hex yet still rejected, with
        // -4069.
        assertEquals(-4068, DigipassSDK.parseSecureChannelMessage("0G").getReturnCode());
        assertEquals(-4069, DigipassSDK.parseSecureChannelMessage("0001").getReturnCode());
    }

    @Test
    public void decryptBody() {
        byte[] dv = instance();
        // Protected like a server message to the device: the tag key uses WHITEBOX_RESPONSE_MSG
        // and the encryption key WHITEBOX_CHALLENGE_MSG, both under SECONDARY.
        SecureChannelMessage message = send(4, 1, SERIAL, "C0FFEE", SECONDARY, Labels.WHITEBOX_RESPONSE_MSG, Labels.WHITEBOX_CHALLENGE_MSG);
        assertNotEquals("C0FFEE", message.body);
        SecureChannelDecryptionResponse response = DigipassSDK.decryptSecureChannelMessageBody(SV, dv, message, FINGERPRINT);
        assertEquals(0, response.getReturnCode());
        assertEquals("C0FFEE", response.getMessageBody());

        SecureChannelMessage tampered = send(4, 1, SERIAL, "C0FFEE", SECONDARY, Labels.WHITEBOX_RESPONSE_MSG, Labels.WHITEBOX_CHALLENGE_MSG);
        // Replacing the first tag byte (two hex characters) yields -4071.
        tampered.authenticationTag = "00" + tampered.authenticationTag.substring(2);
        assertEquals(-4071, DigipassSDK.decryptSecureChannelMessageBody(SV, dv, tampered, FINGERPRINT).getReturnCode());
        // The instance message has type 1 and is keyed under LICENSE_KEY; it is refused with
        // -4070.
        assertEquals(-4070, DigipassSDK.decryptSecureChannelMessageBody(SV, dv, instanceMessage(FINGERPRINT), FINGERPRINT).getReturnCode());
    }

    @Test
    public void signatureFromMessage() {
        byte[] dv = instance();
        SecureChannelMessage request = send(3, 1, SERIAL, "1234", SECONDARY, Labels.WHITEBOX_RESPONSE_MSG, Labels.WHITEBOX_CHALLENGE_MSG);
        GenerationResponse signature = DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, request, PASSWORD, 0, 2, FINGERPRINT);
        assertEquals(0, signature.getReturnCode());
        // Signing the same message twice gives the same response, while a one-digit body change
        // below gives a different one.
        assertEquals(signature.getResponse(),
                DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, request, PASSWORD, 0, 2, FINGERPRINT).getResponse());
        SecureChannelMessage other = send(3, 1, SERIAL, "1235", SECONDARY, Labels.WHITEBOX_RESPONSE_MSG, Labels.WHITEBOX_CHALLENGE_MSG);
        assertNotEquals(signature.getResponse(),
                DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, other, PASSWORD, 0, 2, FINGERPRINT).getResponse());

        // the instance activated with a key holds the same primary secret
        ActivationResponse withKey = DigipassSDK.multiDeviceActivateInstanceWithKey(SV, license().getDynamicVector(), instanceMessage(FINGERPRINT), KEY, FINGERPRINT);
        assertEquals(0, withKey.getReturnCode());
        assertEquals(signature.getResponse(),
                DigipassSDK.generateSignatureFromSecureChannelMessageWithKey(SV, withKey.getDynamicVector(), request, KEY, 0, 2, FINGERPRINT).getResponse());
        // no score without a checksum-capable application
        assertEquals(-4080, DigipassSDK.generateSignatureFromSecureChannelMessageWithScore(SV, dv, request, PASSWORD, 0, 2, FINGERPRINT, (byte) 2).getReturnCode());
        // The same body sent unprotected is refused with -4085.
        assertEquals(-4085, DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, send(3, 0, SERIAL, "1234", null, null, null), PASSWORD, 0, 2, FINGERPRINT).getReturnCode());
        // A password other than PASSWORD yields -4029.
        assertEquals(-4029, DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, request, "999888", 0, 2, FINGERPRINT).getReturnCode());
    }

    @Test
    public void informationMessage() {
        byte[] dv = instance();
        // Protection byte 1 yields an encrypted information message, which parses as type 0x24.
        SecureChannelGenerateResponse response = DigipassSDK.generateSecureChannelInformationMessage(SV, dv, "A1B2C3", (byte) 1, FINGERPRINT);
        assertEquals(0, response.getReturnCode());
        SecureChannelMessage parsed = DigipassSDK.parseSecureChannelMessage(response.getSecureChannelMessage().rawData).getMessage();
        assertEquals(0x24, parsed.messageType);
        assertEquals(SERIAL, parsed.serialNumber);
        // the server opens it with the secondary secret
        SecureChannelCrypto.verifyAuthenticationTag(parsed, SecureChannelCrypto.encryptBlock(SECONDARY, Labels.WHITEBOX_MASTER_KEY));
        // Device-to-server messages use different labels from server-to-device ones:
        // WHITEBOX_MASTER_KEY for the tag and WHITEBOX_CHECK_MSG for the body.
        assertEquals("A1B2C3", SecureChannelCrypto.cryptMessage(false, parsed, SecureChannelCrypto.encryptBlock(SECONDARY, Labels.WHITEBOX_CHECK_MSG)));

        SecureChannelGenerateResponse clear = DigipassSDK.generateSecureChannelInformationMessage(SV, dv, "A1B2C3", (byte) 0, FINGERPRINT);
        assertEquals("A1B2C3", DigipassSDK.parseSecureChannelMessage(clear.getSecureChannelMessage().rawData).getMessage().body);
        // "A1B" has an odd number of hex characters and yields -4083.
        assertEquals(-4083, DigipassSDK.generateSecureChannelInformationMessage(SV, dv, "A1B", (byte) 0, FINGERPRINT).getReturnCode());
        // A licence-only dynamic vector, not yet instance-activated, yields -4079.
        assertEquals(-4079, DigipassSDK.generateSecureChannelInformationMessage(SV, license().getDynamicVector(), "A1", (byte) 0, FINGERPRINT).getReturnCode());
    }
}
