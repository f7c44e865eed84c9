/*
 * Holds the client-side SRP-6 values. init stores N, g, the digest and the random source.
 * calculateSecret reads privateA, publicA and passwordHash, which this class never assigns, so a
 * subclass must set them before calling it. The computed S is also kept in sharedSecret.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Client side state and calculations of SRP-6(a).
 */
public class SRP6ClientBase {

	protected BigInteger modulus;
	protected BigInteger generator;
	protected BigInteger privateA;
	protected BigInteger publicA;
	protected BigInteger passwordHash;
	protected BigInteger sharedSecret;
	protected Digest digest;
	protected SecureRandom random;

	public void init(BigInteger N, BigInteger g, Digest digest, SecureRandom random) {
		this.modulus = N;
		this.generator = g;
		this.digest = digest;
		this.random = random;
	}

	protected BigInteger selectPrivateValue() {
		// Draws a fresh private value from random; it is returned, not stored into privateA.
		return SRP6Calculations.generatePrivateValue(digest, modulus, generator, random);
	}

	/**
	 * S = (B - k * g^x) ^ (a + u * x) mod N, from the stored a, A and x.
	 */
	public BigInteger calculateSecret(BigInteger serverB) throws CryptoException {
		// Rejects a server value B that is 0 mod N by throwing CryptoException, before any
		// exponentiation happens.
		BigInteger B = SRP6Calculations.validatePublicValue(modulus, serverB);
		BigInteger u = SRP6Calculations.calculateU(digest, modulus, publicA, B);
		BigInteger k = SRP6Calculations.calculateK(digest, modulus, generator);
		// The exponent a + u·x is not reduced; modPow accepts it at full size.
		BigInteger exp = u.multiply(passwordHash).add(privateA);
		BigInteger tmp = generator.modPow(passwordHash, modulus).multiply(k).mod(modulus);
		// B − k·g^x can be negative, and the mod before modPow brings it back into 0..N−1.
		sharedSecret = B.subtract(tmp).mod(modulus).modPow(exp, modulus);
		return sharedSecret;
	}
}
