package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;

/**
 * Builds the SRP-6 verifier v = g^x mod N.
 */
public class SRP6VerifierBuilder extends SRP6VerifierGenerator {
}
