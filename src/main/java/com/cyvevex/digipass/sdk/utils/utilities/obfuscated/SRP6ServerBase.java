package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

import org.bouncycastle.crypto.Digest;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Server side state and calculations of SRP-6(a).
 */
public class SRP6ServerBase {

	protected BigInteger modulus;
	protected BigInteger generator;
	protected BigInteger verifier;
	protected BigInteger privateB;
	protected BigInteger serverPublic;
	protected BigInteger clientPublic;
	protected BigInteger scrambler;
	protected BigInteger sharedSecret;
	protected Digest digest;
	protected SecureRandom random;

	public void init(BigInteger N, BigInteger g, BigInteger v, Digest digest, SecureRandom random) {
		this.modulus = N;
		this.generator = g;
		this.verifier = v;
		this.digest = digest;
		this.random = random;
	}

	/**
	 * Draws b and returns B = k * v + g^b mod N.
	 */
	public BigInteger generateServerCredentials() throws UtilitiesSDKException {
		BigInteger k = SRP6Calculations.calculateK(digest, modulus, generator);
		// A fresh b is drawn on every call, replacing the previous one, so b and B stay paired.
		privateB = SRP6Calculations.generatePrivateValue(digest, modulus, generator, random);
		// k * v is reduced before g^b is added, and the sum is reduced again, so B lies in [0, N).
		serverPublic = k.multiply(verifier).mod(modulus).add(generator.modPow(privateB, modulus)).mod(modulus);
		return serverPublic;
	}

	/**
	 * S = (A * v^u) ^ b mod N, from the stored A, u and b.
	 */
	protected BigInteger calculateS() {
		// clientPublic and scrambler are read here. They must be set before this is called, and
		// privateB is set by generateServerCredentials.
		return verifier.modPow(scrambler, modulus).multiply(clientPublic).mod(modulus).modPow(privateB, modulus);
	}
}
