package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6Calculations;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6ClientBase;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Implements the client side of the SRP-6(a) variant of the Secure Remote
 * Password protocol.
 * 
 * <p>
 * User credential verifiers should be generated with the methods provided by
 * {@link SRP6VascoUtils#calculateV(byte, BigInteger, BigInteger, byte[], byte[], byte[])
 * calculateV}.
 * </p>
 * 
 * <p>
 * The server side is defined in {@link SRP6VascoServer}.
 * </p>
 */
public class SRP6VascoClient extends SRP6ClientBase {

    /**
     * SRP client session state
     */
    private boolean initialized = false;

    /**
     * Generate an SRP-6(a) client.
     */
    public SRP6VascoClient() {
    }

    /**
     * Initialize an SRP client.
     * 
     * <p>
     * Perform parameter validations but does not generate A (this
     * is deferred to {@link #generateClientCredentials}).
     * </p>
     *
     * @param N  Large safe prime
     * @param g  Generator
     * @param mechanism  Hash mechanism to subsequently use
     * @param random  Secure entropy source
     * 
     * @throws UtilitiesSDKException If a parameter is invalid or the client could not be initialized
     */
    public void init(BigInteger N, BigInteger g, byte mechanism, SecureRandom random)
            throws UtilitiesSDKException {

        // Every failure leaves initialized false, so the other methods keep rejecting calls until
        // a later init succeeds.
        try {
            // Fail if modulus is zero or invalid
            SRP6VascoUtils.validateNonZeroModulus(N);

            // Fail if base is zero or invalid
            SRP6VascoUtils.validateNonZero(g);

            // Fail if mechanism is not supported
            SRP6VascoUtils.validateMechanism(mechanism);

            if (random == null) {
                // The null check on random is done here because the base init receives it
                // unchecked.
                throw new UtilitiesSDKException(-4258);
            }

            // getDigest validates the mechanism again, so only codes 1, 2 and 3 reach the base
            // class.
            super.init(N, g, SRP6VascoUtils.getDigest(mechanism), random);

            // Set last, so any exception thrown above leaves the client uninitialized.
            initialized = true;

        } catch (UtilitiesSDKException e) {
            // SDK exceptions pass through with their own code; only other exceptions are turned
            // into -4299.
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Returns the private value <i>a</i>.
     *
     * @return  Private value <i>a</i>
     */
    public BigInteger getPrivA() {
        // Returns null until generateClientCredentials or calculateHashedSecret has stored a
        // value.
        return privateA;
    }

    /**
     * Generate client credentials and return the public value <i>A</i>.
     * 
     * <p>
     * NB: the caller must send A to the server.
     * </p>
     * 
     * @return  Public value <i>A</i>
     * 
     * @throws UtilitiesSDKException If init() has not yet been successfully invoked
     */
    public BigInteger generateClientCredentials() throws UtilitiesSDKException {

        // A new private value is drawn on every call, so calling this twice replaces the earlier a
        // and A.
        try {
            // Init() has not yet been successfully invoked
            if (!initialized) {
                throw new UtilitiesSDKException(-4259);
            }

            // The caller must keep this a, since calculateHashedSecret takes it back as privA.
            privateA = selectPrivateValue();
            // A = g^a mod N, for example g=2, a=3, N=23 gives A=8.
            publicA = generator.modPow(privateA, modulus);

            return publicA;

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Calculates the hashed secret using client credentials.
     *
     * <p>
     * NB: Caller to provide and maintain the private value <i>a</i>
     * </p>
     *
     * @param  B Server's public value
     * @param  A Client's public value
     * @param  privA Client's private value
     * @param  salt User's salt
     * @param  identity User's identity
     * @param  password User's password
     *
     * @return Response holding the hash of the shared secret as output data, or an error code
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger B, BigInteger A,
            BigInteger privA, byte[] salt, byte[] identity, byte[] password) {

        // Errors come back as a return code in the response rather than as an exception, unlike
        // the other methods.
        try {
            // Init() has not yet been successfully invoked
            if (!initialized) {
                throw new UtilitiesSDKException(-4259);
            }

            // Missing or modulo-N invalid public value B
            SRP6VascoUtils.validateElement(B, modulus);

            // Missing or modulo-N invalid public value A
            SRP6VascoUtils.validateNotMultipleOf(A, modulus);

            // Fail if missing client private value
            if (privA == null) {
                // The null check comes before the zero and length checks, because those would
                // throw NullPointerException on null, and that is not caught here.
                throw new UtilitiesSDKException(-4243);
            }

            // Fail if client private value is zero modulo N
            if (BigInteger.ZERO.equals(privA) || privA.mod(modulus).equals(BigInteger.ZERO)) {
                // A multiple of N acts as a zero exponent modulo N. The explicit ZERO test also
                // catches 0 directly.
                throw new UtilitiesSDKException(-4242);
            }

            // Fail if client private value is longer than 256 bytes
            int bytelength = BigIntegers.asUnsignedByteArray(privA).length;
            // 256 bytes caps privA at 2048 bits.
            if (bytelength > 256) {
                throw new UtilitiesSDKException(-4244);
            }

            // Fail if salt is missing or invalid
            SRP6VascoUtils.validateSalt(salt);

            // Fail if identity is missing\invalid
            SRP6VascoUtils.validateIdentity(identity);

            // Fail if password is missing\invalid
            SRP6VascoUtils.validatePassword(password);

            // Store a and A for the secret calculation
            privateA = privA;
            // A is stored exactly as the caller gave it, not recomputed from privA.
            publicA = A;

            // Hash salt, identity and password
            passwordHash = SRP6Calculations.calculateX(digest, modulus, salt, identity, password);
            // calculateSecret relies on passwordHash, privateA and publicA, so those fields must
            // be set before it runs.
            calculateSecret(B);

            // K is the hash of the unsigned big-endian bytes of S. The K length of 32 checked
            // later holds only for mechanism 3.
            byte[] hash = SRP6VascoUtils.hashInteger(digest, sharedSecret);

            // Return code 0 means success, and the output data is K.
            return new UtilitiesSDKCryptoResponse(0, hash);

        } catch (UtilitiesSDKException e) {
            // Only UtilitiesSDKException and CryptoException are caught. Other runtime exceptions
            // still propagate to the caller.
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (CryptoException e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Returns true if the client verified the server evidence message.
     *
     * <p>
     * Will validate that the server evidence message computed from the client evidence
     * message, A and K matches the provided input value.
     * </p>
     *
     * @param  serverEvidenceMessage Server's evidence message
     * @param  clientEvidenceMessage Client's evidence message
     * @param  A Client's public value
     * @param  K Hashed secret
     * 
     * @return boolean  True if server evidence is valid
     * 
     * @throws UtilitiesSDKException If init() has not yet been invoked, an input is invalid or
     * the server evidence message could not be calculated
     */
    public boolean verifyServerEvidenceMessage(byte[] serverEvidenceMessage, byte[] clientEvidenceMessage,
            BigInteger A, byte[] K) throws UtilitiesSDKException {

        // A false result means the server evidence did not match. Every invalid input throws
        // instead.
        try {
            // Init() has not yet been successfully invoked
            if (!initialized) {
                throw new UtilitiesSDKException(-4259);
            }

            // Ensure server evidence message is valid
            if (serverEvidenceMessage == null) {
                // The server evidence is checked here directly because its error codes differ from
                // those in validateEvidenceMessage.
                throw new UtilitiesSDKException(-4252);
            } else if (serverEvidenceMessage.length != 32) {
                // The length is fixed at 32 bytes, so only a SHA-256 size M2 is accepted.
                throw new UtilitiesSDKException(-4253);
            }

            // Ensure client evidence message is valid
            SRP6VascoUtils.validateEvidenceMessage(clientEvidenceMessage);

            // Missing or modulo-N invalid public value A
            SRP6VascoUtils.validateNotMultipleOf(A, modulus);

            // Fail if client missing or invalid client secret
            SRP6VascoUtils.validateHash(K);

            // The mechanism is mapped back from the digest chosen in init, so M2 is computed with
            // the same hash.
            UtilitiesSDKCryptoResponse response = SRP6VascoUtils.calculateServerEvidenceMessage(SRP6VascoUtils.getDigestMechanism(digest),
                    clientEvidenceMessage, A, K);
            int ret = response.getReturnCode();
            if (ret != 0) {
                // A nonzero code from the helper is raised as an exception, keeping the helper's
                // own error code.
                throw new UtilitiesSDKException(ret);
            }

            byte[] calculatedSrpSEvidence = response.getOutputData();

            // MessageDigest.isEqual also returns false if the lengths differ.
            return java.security.MessageDigest.isEqual(serverEvidenceMessage, calculatedSrpSEvidence);

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }
}
