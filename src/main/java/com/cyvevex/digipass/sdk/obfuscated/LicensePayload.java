/*
 * Holds a license activation body parsed by activateLicense: vector, check bytes and one optional
 * payload.
 */
package com.cyvevex.digipass.sdk.obfuscated;

public final class LicensePayload {
	public byte[] vector;
	public byte[] checkBytes;
	public byte[] payloadA;
	public byte[] payloadB;

	public LicensePayload() {
		vector = new byte[16];
		checkBytes = new byte[3];
	}
}
