package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

import java.nio.charset.StandardCharsets;

/**
 * Reads a Secure Channel message from the wire form written by
 * {@link UtilitiesSDKSecureChannelMessageGenerator}.
 */
public final class UtilitiesSDKSecureChannelMessageParser {

	/** Header (3), serial, nonce and tag lengths (1 each) and body length (2). */
	private static final int MIN_LENGTH = 8;

	/**
	 * Static helper only; no instances.
	 */
	private UtilitiesSDKSecureChannelMessageParser() {}

	/**
	 * Parses a hexadecimal Secure Channel message.
	 *
	 * @param inputValue the message
	 * @return 0 and the message; -4213 if the input is null or empty, -4214 if it is not an
	 *         even-length hexadecimal string, -4215 if its length does not match the lengths it holds
	 */
	public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(final String inputValue) {
		if (UtilitiesSDK.isNullOrEmpty(inputValue)) {
			return new UtilitiesSDKSecureChannelParseResponse(-4213);
		}
		if (inputValue.length() % 2 != 0 || !UtilitiesSDK.isHexaDecimal(inputValue)) {
			return new UtilitiesSDKSecureChannelParseResponse(-4214);
		}

		try {
			final byte[] data = UtilitiesSDK.hexaToBytes(inputValue);
			// Eight bytes is the smallest message, with every length byte zero and all three
			// fields empty.
			if (data.length < MIN_LENGTH) {
				return new UtilitiesSDKSecureChannelParseResponse(-4215);
			}

			final UtilitiesSDKSecureChannelMessage message = new UtilitiesSDKSecureChannelMessage();
			int pos = 0;
			message.protocolVersion = data[pos++];
			message.messageType = data[pos++];
			message.protectionType = data[pos++];

			// Each field: its length, then its bytes; the declared lengths must fill the input exactly.
			int length = data[pos++] & 0xFF;
			// The serial bytes and the one-byte nonce length that follows them must fit. For
			// example, length 10 at pos 4 needs at least 15 bytes.
			if (pos + length + 1 > data.length) {
				return new UtilitiesSDKSecureChannelParseResponse(-4215);
			}
			message.serialNumber = new String(data, pos, length, StandardCharsets.US_ASCII);
			pos += length;

			length = data[pos++] & 0xFF;
			// The +2 reserves the two-byte body length read next.
			if (pos + length + 2 > data.length) {
				return new UtilitiesSDKSecureChannelParseResponse(-4215);
			}
			message.nonce = hexa(data, pos, length);
			pos += length;

			// The body length is big-endian over two bytes, so 0x01 0x02 gives 258.
			length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			// The +1 reserves the tag length byte.
			if (pos + length + 1 > data.length) {
				return new UtilitiesSDKSecureChannelParseResponse(-4215);
			}
			message.body = hexa(data, pos, length);
			pos += length;

			length = data[pos++] & 0xFF;
			// The tag must end the input exactly, so trailing bytes are refused with -4215.
			if (pos + length != data.length) {
				return new UtilitiesSDKSecureChannelParseResponse(-4215);
			}
			// An empty tag is stored as null, not as an empty string.
			message.authenticationTag = length == 0 ? null : hexa(data, pos, length);

			message.encrypted = message.protectionType != 0;
			message.rawData = inputValue;

			return new UtilitiesSDKSecureChannelParseResponse(0, message);
		}
		catch (final Exception e) {
			// Any other failure while decoding comes back as -4299 with the exception attached.
			return new UtilitiesSDKSecureChannelParseResponse(-4299, e);
		}
	}

	/**
	 * Copies length bytes from offset and returns them as hex. A length of 0 gives the hex of an
	 * empty array.
	 */
	private static String hexa(final byte[] data, final int offset, final int length) {
		final byte[] field = new byte[length];
		System.arraycopy(data, offset, field, 0, length);
		return UtilitiesSDK.bytesToHexa(field);
	}
}
