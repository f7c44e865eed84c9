/*
 * Holds an activation response body split into fixed-size fields, which activateInstance fills
 * from parsed bytes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

public final class ActivationPayload {
	public byte[] header;
	public byte mode;
	public byte[] publicPart;
	public byte option;
	public byte[] secretPart;
	public boolean hasSecondary;

	public ActivationPayload() {
		header = new byte[4];
		publicPart = new byte[16];
		secretPart = new byte[16];
	}
}
