package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements PBKDF2 for HMAC SHA-256.
 *
 */
public class PBKDF2_HMAC_SHA256 {

	/** Message authentication code */
	private final Mac mac;

	/* Return value of getMacSize */
	private final int macLength;

	/** Mac buffer for result entry */
	private final byte[] macBuffer;

	/**
	 * Constructor
	 */
	public PBKDF2_HMAC_SHA256() {
		mac = new HMac(new SHA256Digest());
		macLength = mac.getMacSize();
		macBuffer = new byte[macLength];
	}

	/**
	 * Generate a derived key using PBKDF2 and HMAC SHA-256.
	 *
	 * @param password the password
	 * @param salt the salt
	 * @param iterationCounter the iteration counter
	 * @param keyLength the key length
	 * @return the computed derived key
	 */
	public byte[] generateDerivedKey(final byte[] password, final byte[] salt, final int iterationCounter, final int keyLength) {

		// the number of 32 byte pieces needed
		final int blocks = (keyLength + macLength - 1) / macLength;

		final byte[] buf = new byte[4];
		// The buffer is rounded up to whole MAC blocks. With keyLength 40 and a 32-byte MAC,
		// blocks = (40 + 31) / 32 = 2, so 64 bytes are computed and cut to 40 at the end.
		final byte[] derivedKey = new byte[blocks * macLength];

		for (int block = 1; block <= blocks; block++) {

			// The block index is encoded as a 4-byte big-endian counter starting at 1 and fed to
			// the MAC after the salt.
			buf[0] = (byte) (block >> 24);
			buf[1] = (byte) (block >>> 16);
			buf[2] = (byte) (block >>> 8);
			buf[3] = (byte) (block >>> 0);

			final int offset = (block - 1) * macLength;

			// The password is the HMAC key. It is re-applied before every MAC because doFinal
			// leaves the MAC to be keyed again for each message.
			final KeyParameter keyParameter = new KeyParameter(password);
			mac.init(keyParameter);

			// A null salt adds no bytes, so it acts like an empty salt.
			if (salt != null) {
				mac.update(salt, 0, salt.length);
			}

			mac.update(buf, 0, buf.length);
			mac.doFinal(macBuffer, 0);

			System.arraycopy(macBuffer, 0, derivedKey, offset, macBuffer.length);

			// Each further round MACs the previous round's output and XORs it into this block. An
			// iterationCounter of 1 or less leaves only the first MAC.
			for (int iteration = 1; iteration < iterationCounter; iteration++) {

				mac.init(keyParameter);
				mac.update(macBuffer, 0, macBuffer.length);
				mac.doFinal(macBuffer, 0);

				for (int i = 0; i != macBuffer.length; i++) {
					derivedKey[offset + i] ^= macBuffer[i];
				}
			}
		}

		// keyLength must not exceed blocks * macLength, which the rounding above guarantees for
		// non-negative lengths.
		final byte[] result = new byte[keyLength];
		System.arraycopy(derivedKey, 0, result, 0, keyLength);
		return result;
	}
}
