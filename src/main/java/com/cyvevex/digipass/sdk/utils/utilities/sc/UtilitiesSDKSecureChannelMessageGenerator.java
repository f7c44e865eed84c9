package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Secure Channel message in its wire form: the hexadecimal string (upper case) of
 * <pre>
 *   protocolVersion    1 byte
 *   messageType        1 byte
 *   protectionType     1 byte
 *   serial length n    1 byte,  serialNumber  n bytes (ASCII)
 *   nonce length m     1 byte,  nonce         m bytes
 *   body length b      2 bytes (big-endian),  body  b bytes
 *   tag length t       1 byte,  authenticationTag  t bytes (t = 0 when there is no tag)
 * </pre>
 * {@link UtilitiesSDKSecureChannelMessageParser} reads the same form.
 */
public final class UtilitiesSDKSecureChannelMessageGenerator {

	private UtilitiesSDKSecureChannelMessageGenerator() {}

	/**
	 * Generates the wire form of a message from its fields; rawData and encrypted are not read.
	 *
	 * @param message the message
	 * @return 0 and the hexadecimal message; -4213 if the message is null, -4214 if the nonce,
	 *         body or tag is not hexadecimal, -4215 if a field is too long for its length
	 */
	public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(final UtilitiesSDKSecureChannelMessage message) {
		if (message == null) {
			return new UtilitiesSDKSecureChannelGenerateResponse(-4213);
		}

		// A null serial is written with length 0. Characters outside US-ASCII are encoded as '?'.
		final byte[] serial = message.serialNumber == null ? new byte[0] : message.serialNumber.getBytes(StandardCharsets.US_ASCII);
		final byte[] nonce = hexField(message.nonce);
		final byte[] body = hexField(message.body);
		final byte[] tag = hexField(message.authenticationTag);

		// A null field is written with length 0, the same wire form as an empty one.
		if (nonce == null || body == null || tag == null) {
			return new UtilitiesSDKSecureChannelGenerateResponse(-4214);
		}
		// Checked before writing, since write(int) keeps only the low 8 bits: a 256-byte nonce
		// would otherwise be written with length 00.
		if (serial.length > 0xFF || nonce.length > 0xFF || body.length > 0xFFFF || tag.length > 0xFF) {
			return new UtilitiesSDKSecureChannelGenerateResponse(-4215);
		}

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(message.protocolVersion);
		out.write(message.messageType);
		out.write(message.protectionType);
		out.write(serial.length);
		out.write(serial, 0, serial.length);
		out.write(nonce.length);
		out.write(nonce, 0, nonce.length);
		// Big-endian: a body length of 0x0123 is written as 01 then 23, since write keeps the low
		// byte.
		out.write(body.length >> 8);
		out.write(body.length);
		out.write(body, 0, body.length);
		out.write(tag.length);
		out.write(tag, 0, tag.length);

		// Example: version 1, type 2, protection 0, serial "AB", nonce "0A0B", body "FF", no tag
		// give bytes 01 02 00 02 41 42 02 0A 0B 00 01 FF 00.
		return new UtilitiesSDKSecureChannelGenerateResponse(0, UtilitiesSDK.bytesToHexa(out.toByteArray()));
	}

	/** Bytes of a hexadecimal field: empty for null, null if not an even-length hexadecimal string. */
	private static byte[] hexField(final String hexa) {
		if (hexa == null) {
			return new byte[0];
		}
		// An odd-length string is rejected because it cannot split into whole bytes.
		if (hexa.length() % 2 != 0 || !UtilitiesSDK.isHexaDecimal(hexa)) {
			return null;
		}
		return UtilitiesSDK.hexaToBytes(hexa);
	}
}
