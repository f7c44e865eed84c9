package com.cyvevex.digipass.sdk.utils.notification.client;

import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.UnsupportedEncodingException;

/**
 * Class NotificationIdentifierEncoder. The Notification Identifier Encoder class.
 */
public final class NotificationIdentifierEncoder {

	/**
	 * The Identifier.
	 */
	private String identifier = null;

	/**
	 * Real constructor.
	 */
	protected NotificationIdentifierEncoder() {
	}

	/**
	 * Encode the Notification Identifier.
	 * 
	 * @return The encoded Notification Identifier.
	 * @throws NotificationSDKClientException
	 *             If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
	 */
	public final String encode() throws NotificationSDKClientException {

		// An empty identifier is rejected so the encoded length field is never zero.
		if (UtilitiesSDK.isNullOrEmpty(identifier)) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.VASCO_NOTIFICATION_IDENTIFIER_INVALID);
		}
		// Output is uppercase hex: version 01, detail field "00000101", then tag 02, a four-digit
		// length and the identifier bytes. For identifier "ab": "01" + "00000101" + "020002" +
		// "6162".
		StringBuffer buffer = new StringBuffer();
		// Format version
		buffer.append(String.format("%02X", (byte) 1));

		// Notification details
		buffer.append(String.format("%02X%04X%02X", (byte) 0, (short) 1, (byte) 1));

		// Notification identifier
		byte[] binIdentifier;
		try {
			binIdentifier = identifier.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.INTERNAL_ERROR, e);
		}

		// Get the length and bytes
		int lenIdentifier = binIdentifier.length;
		String hexIdentifier = UtilitiesSDK.bytesToHexa(binIdentifier);

		// The length is the UTF-8 byte count, not the character count; %04X holds up to 65535, and
		// longer values print more digits and shift the layout.
		buffer.append(String.format("%02X%04X", (byte) 2, lenIdentifier));
		buffer.append(hexIdentifier);

		return buffer.toString();
	}

	/**
	 * Set the identifier.
	 * 
	 * @param identifier
	 *            The identifier.
	 */
	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
