package com.cyvevex.digipass.sdk.utils.utilities.sc;

/**
 * A Secure Channel message: header bytes, serial number, and the nonce, body and authentication
 * tag as hexadecimal strings. rawData holds the whole message in its hexadecimal wire form.
 */
public class UtilitiesSDKSecureChannelMessage {

	public byte protocolVersion;

	public byte messageType;

	/** 0: body in clear, no authentication tag; otherwise body encrypted and tag present. */
	public byte protectionType;

	/**
	 * The generator writes this as ASCII with a one-byte length, so at most 255 bytes.
	 */
	public String serialNumber;

	/** Hexadecimal. */
	public String nonce;

	/** Hexadecimal. */
	public String body;

	/** Hexadecimal, null when the message carries none. */
	public String authenticationTag;

	/** The whole message, hexadecimal. */
	public String rawData;

	/**
	 * Neither this field nor rawData is read by the generator.
	 */
	public boolean encrypted;
}
