package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6Calculations;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6ServerBase;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Implements the server side of the SRP-6a variant of the Secure Remote
 * Password protocol.
 * 
 * <p>
 * User credential verifiers should be generated with the methods provided by
 * {@link SRP6VascoUtils#calculateV(byte, BigInteger, BigInteger, byte[], byte[], byte[])
 * calculateV}.
 * </p>
 * 
 * <p>
 * The client side is defined in {@link SRP6VascoClient}.
 * </p>
 */
public class SRP6VascoServer extends SRP6ServerBase {

    /**
     * SRP server session state
     */
    private boolean initialized = false;

    /**
     * Generate an SRP-6(a) server.
     */
    public SRP6VascoServer() {
    }

    /**
     * Initialize an SRP server.
     *
     * <p>
     * Will validate SRP parameters and throw and error if the parameter set is
     * invalid.
     * </p>
     *
     * @param N Large safe prime
     * @param g Generator
     * @param v User's SRP verifier
     * @param mechanism Hash mechanism
     * @param random Secure entropy source
     *
     * @throws UtilitiesSDKException If a parameter is invalid or the server could not be initialized
     */
    public void init(BigInteger N, BigInteger g, BigInteger v, byte mechanism, SecureRandom random)
            throws UtilitiesSDKException {

        // Every failure leaves initialized false, so the other methods keep rejecting calls until
        // a later init succeeds.
        try {
            // Fail if modulus is zero or invalid
            SRP6VascoUtils.validateNonZeroModulus(N);

            // Fail if base is zero or invalid
            SRP6VascoUtils.validateNonZero(g);

            // Fail if verifier is missing or invalid
            if (v == null || BigInteger.ZERO.equals(v)) {
                // The verifier is checked inline, because these error codes differ from those of
                // the shared helpers.
                throw new UtilitiesSDKException(-4256);
            }

            // The limit is 256 unsigned bytes, or 2048 bits.
            int bytelength = BigIntegers.asUnsignedByteArray(v).length;
            if (bytelength > 256) {
                throw new UtilitiesSDKException(-4257);
            }

            // Verify mechanism is valid
            SRP6VascoUtils.validateMechanism(mechanism);

            // The null check on random is done here because the base init receives it unchecked.
            if (random == null) {
                throw new UtilitiesSDKException(-4258);
            }

            // getDigest validates the mechanism again, so only codes 1, 2 and 3 reach the base
            // class.
            super.init(N, g, v, SRP6VascoUtils.getDigest(mechanism), random);

            // Set last, so any exception thrown above leaves the server uninitialized.
            initialized = true;

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Generate server credentials and return the public value <i>B</i>.
     *
     * <p>
     * NB: the caller must send B to the client.
     * </p>
     *
     * @return  Public value <i>B</i>
     *
     * @throws UtilitiesSDKException If init() has not yet been successfully invoked
     */
    @Override
    public BigInteger generateServerCredentials() throws UtilitiesSDKException {

        try {
            // Fail if SRP is not yet initialized
            if (!initialized) {
                // The server side uses -4260 for an uninitialized session, while the client side
                // uses -4259.
                throw new UtilitiesSDKException(-4260);
            }

            // Exceptions from the base class other than UtilitiesSDKException are reported as
            // -4299.
            return super.generateServerCredentials();

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Returns the private value <i>b</i>.
     *
     * @return  Private value <i>b</i>
     */
    public BigInteger getPrivB() {
        // Returns null until credentials are generated or calculateHashedSecret stores privB.
        return privateB;
    }

    /**
     * Calculates the hashed secret using server credentials.
     *
     * @param  B Server's public value
     * @param  privB Server's private value
     * @param  A Client's public value
     *
     * @return Response holding the hash of the shared secret as output data, or an error code
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger B, BigInteger privB, BigInteger A) {

        // Errors come back as a return code in the response rather than as an exception.
        try {
            // Fail if SRP is not yet initialized
            if (!initialized) {
                throw new UtilitiesSDKException(-4260);
            }

            // Missing or modulo-N invalid public value B
            SRP6VascoUtils.validateElement(B, modulus);

            // Fail if missing server private value
            if (privB == null) {
                // The null check comes before the mod and length checks, because those would throw
                // NullPointerException on null, and that is not caught here.
                throw new UtilitiesSDKException(-4237);
            }

            // Fail if server private value is zero modulo N
            if (BigInteger.ZERO.equals(privB) || privB.mod(modulus).equals(BigInteger.ZERO)) {
                // A multiple of N acts as a zero exponent modulo N.
                throw new UtilitiesSDKException(-4236);
            }

            // Fail if server private value is longer than 256 bytes
            int bytelength = BigIntegers.asUnsignedByteArray(privB).length;
            if (bytelength > 256) {
                throw new UtilitiesSDKException(-4238);
            }

            // Missing or modulo-N invalid public value A
            SRP6VascoUtils.validateNotMultipleOf(A, modulus);

            // Store b, B and A for the secret calculation
            privateB = privB;
            // B is stored as supplied and is not checked against privB.
            serverPublic = B;
            // A is passed through the base class's public value check after the local checks.
            clientPublic = SRP6Calculations.validatePublicValue(modulus, A);

            // u is derived from A and B, so it must be set before calculateS reads it.
            scrambler = SRP6Calculations.calculateU(digest, modulus, A, B);
            sharedSecret = calculateS();

            // K is the hash of the unsigned big-endian bytes of S, using the mechanism chosen in
            // init.
            byte[] hash = SRP6VascoUtils.hashInteger(digest, sharedSecret);

            return new UtilitiesSDKCryptoResponse(0, hash);

        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (CryptoException e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Verifies client evidence message by calculating and matching the value of the <code>M1</code> value.
     *
     * <p>
     * IMPORTANT: Evaluates if the client's negotiation was successful.
     * </p>
     *
     * @param  clientEvidenceMessage Client's evidence message
     * @param  A Client's SRP public value
     * @param  B Server's SRP public value
     * @param  K Hashed secret
     * @param  salt User's SRP salt
     * @param  identity User's SRP identity
     *
     * @return boolean  True if client evidence is valid
     *
     * @throws UtilitiesSDKException If init() has not yet been invoked, an input is invalid or
     * the client evidence message could not be calculated
     */
    public boolean verifyClientEvidenceMessage(byte[] clientEvidenceMessage, BigInteger A, BigInteger B, byte[] K,
            byte[] salt, byte[] identity) throws UtilitiesSDKException {

        // A false result means the client evidence did not match. Every invalid input throws
        // instead.
        try {
            // If Init() has not yet been successfully invoked
            if (!initialized) {
                throw new UtilitiesSDKException(-4260);
            }

            // Check client evidence message is valid
            SRP6VascoUtils.validateEvidenceMessage(clientEvidenceMessage);

            // Missing or modulo-N invalid public value A
            SRP6VascoUtils.validateNotMultipleOf(A, modulus);

            // Missing or modulu-N invalid public value B
            SRP6VascoUtils.validateElement(B, modulus);

            // Fail if client missing or invalid client secret
            SRP6VascoUtils.validateHash(K);

            // The salt and identity must be the same values used for the verifier, otherwise M1
            // will not match.
            SRP6VascoUtils.validateSalt(salt);

            SRP6VascoUtils.validateIdentity(identity);

            // M1 is recomputed with the same digest chosen in init.
            UtilitiesSDKCryptoResponse response = SRP6VascoUtils.calculateClientEvidenceMessage(SRP6VascoUtils.getDigestMechanism(digest), modulus, generator, A,
                    B, K, identity, salt);
            int ret = response.getReturnCode();
            if (ret != 0) {
                throw new UtilitiesSDKException(ret);
            }

            byte[] calculatedSrpCEvidence = response.getOutputData();

            // MessageDigest.isEqual also returns false if the lengths differ.
            return java.security.MessageDigest.isEqual(clientEvidenceMessage, calculatedSrpCEvidence);

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }

    }
}
