/*
 * Round-trips secure channel messages through generateSecureChannelMessage and
 * parseSecureChannelMessage and checks that every field comes back unchanged. The wire form is a
 * hex string whose first bytes follow the field values set in message(). The last test feeds null,
 * empty, odd-length, non-hex, truncated and lengthened strings to the parser, and bad fields to
 * the generator, and checks the return code for each.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

public class SecureChannelMessageTest {

	/**
	 * Builds a message with fixed field values; only the protection type and the tag vary between
	 * tests.
	 */
	private static UtilitiesSDKSecureChannelMessage message(byte protectionType, String tag) {
		UtilitiesSDKSecureChannelMessage m = new UtilitiesSDKSecureChannelMessage();
		m.protocolVersion = 0;
		m.messageType = 36;
		m.protectionType = protectionType;
		m.serialNumber = "VDS1234567";
		m.nonce = "0102030405060708";
		m.body = "DEADBEEF00";
		m.authenticationTag = tag;
		return m;
	}

	@Test
	public void generateThenParseGivesTheSameFields() {
		UtilitiesSDKSecureChannelMessage in = message((byte) 1, "5DE67825344D7C1CC21395E04CA12736");
		UtilitiesSDKSecureChannelGenerateResponse generated = UtilitiesSDK.generateSecureChannelMessage(in);
		assertEquals(0, generated.getReturnCode());
		// The expected prefix follows the field values: 00 for protocol version 0, 24 for message
		// type 36, 01 for the protection type, and 0A for the 10 characters of the serial number.
		assertEquals("0024010A", generated.getMessage().substring(0, 8));

		UtilitiesSDKSecureChannelParseResponse parsed = UtilitiesSDK.parseSecureChannelMessage(generated.getMessage());
		assertEquals(0, parsed.getReturnCode());
		UtilitiesSDKSecureChannelMessage out = parsed.getMessage();
		assertEquals(in.protocolVersion, out.protocolVersion);
		assertEquals(in.messageType, out.messageType);
		assertEquals(in.protectionType, out.protectionType);
		assertEquals(in.serialNumber, out.serialNumber);
		assertEquals(in.nonce, out.nonce);
		assertEquals(in.body, out.body);
		assertEquals(in.authenticationTag, out.authenticationTag);
		// The encrypted flag is set when the protection type is 1, and rawData keeps the whole
		// wire string that was parsed.
		assertTrue(out.encrypted);
		assertEquals(generated.getMessage(), out.rawData);
	}

	@Test
	public void clearMessageHasNoTag() {
		String wire = UtilitiesSDK.generateSecureChannelMessage(message((byte) 0, null)).getMessage();
		UtilitiesSDKSecureChannelMessage out = UtilitiesSDK.parseSecureChannelMessage(wire).getMessage();
		assertNull(out.authenticationTag);
		assertEquals(false, out.encrypted);
		// With protection type 0 no tag is written, and the wire ends with the body followed by
		// two zero hex digits.
		assertTrue(wire.endsWith("DEADBEEF0000"));
	}

	@Test
	public void malformedInputGivesItsCode() {
		String wire = UtilitiesSDK.generateSecureChannelMessage(message((byte) 0, null)).getMessage();
		// Both null and empty input give -4213.
		assertEquals(-4213, UtilitiesSDK.parseSecureChannelMessage(null).getReturnCode());
		assertEquals(-4213, UtilitiesSDK.parseSecureChannelMessage("").getReturnCode());
		// An odd number of hex digits and non-hex characters both give -4214, before any field is
		// read.
		assertEquals(-4214, UtilitiesSDK.parseSecureChannelMessage(wire + "0").getReturnCode());
		assertEquals(-4214, UtilitiesSDK.parseSecureChannelMessage("XY" + wire).getReturnCode());
		// Dropping the last two bytes, adding a trailing byte, or giving only three zero bytes
		// gives -4215, so the parser checks that the fields use up the input exactly.
		assertEquals(-4215, UtilitiesSDK.parseSecureChannelMessage(wire.substring(0, wire.length() - 4)).getReturnCode());
		assertEquals(-4215, UtilitiesSDK.parseSecureChannelMessage(wire + "00").getReturnCode());
		assertEquals(-4215, UtilitiesSDK.parseSecureChannelMessage("000000").getReturnCode());

		assertEquals(-4213, UtilitiesSDK.generateSecureChannelMessage(null).getReturnCode());
		UtilitiesSDKSecureChannelMessage bad = message((byte) 0, null);
		bad.body = "ABC";
		// An odd-length body cannot be written as whole bytes and gives -4214.
		assertEquals(-4214, UtilitiesSDK.generateSecureChannelMessage(bad).getReturnCode());
		bad.body = "00";
		// A serial number of 256 characters gives -4215, while the 10-character one in message()
		// is accepted.
		bad.serialNumber = "1".repeat(256);
		assertEquals(-4215, UtilitiesSDK.generateSecureChannelMessage(bad).getReturnCode());
	}
}
