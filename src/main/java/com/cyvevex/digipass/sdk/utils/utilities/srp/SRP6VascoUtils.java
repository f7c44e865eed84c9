package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6Calculations;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SRP6VerifierBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Static helpers and validators shared by the SRP client and server. Each validator throws
 * UtilitiesSDKException with its own error code.
 */
public class SRP6VascoUtils extends SRP6Calculations {

    /**
     * Gets the hash looked up from the specified mechanism.
     *
     * @param  mechanism The specified mechanism.
     */
    static Digest getDigest(byte mechanism) throws UtilitiesSDKException {
        // This check guarantees that the default branch below is reached only by mechanism 3.
        validateMechanism(mechanism);

        // The variable is declared as type GeneralDigest, so it can hold any of the three digest types below.
        GeneralDigest digest;
        switch (mechanism) {
        case UtilitiesSDKConstants.HASH_MECHANISM_MD5:
            digest = new MD5Digest();
            break;

        case UtilitiesSDKConstants.HASH_MECHANISM_SHA1:
            digest = new SHA1Digest();
            break;

        default:
            // Default to the most secure message digest
            digest = new SHA256Digest();
            break;
        }

        return digest;
    }

    /**
     * Returns the mechanism code associated with the specified hash.
     */
    static byte getDigestMechanism(Digest digest) throws UtilitiesSDKException {
        byte mechanism;

        // This is the inverse of getDigest: 1 is MD5, 2 is SHA-1 and 3 is SHA-256.
        if (digest instanceof MD5Digest) {
            mechanism = UtilitiesSDKConstants.HASH_MECHANISM_MD5;
        } else if (digest instanceof SHA1Digest) {
            mechanism = UtilitiesSDKConstants.HASH_MECHANISM_SHA1;
        } else if (digest instanceof SHA256Digest) {
            mechanism = UtilitiesSDKConstants.HASH_MECHANISM_SHA256;
        } else {
            // This uses the same code as for an unsupported mechanism.
            throw new UtilitiesSDKException(-4201);
        }

        return mechanism;
    }

    static void validateMechanism(byte mechanism) throws UtilitiesSDKException {
        switch (mechanism) {
        case UtilitiesSDKConstants.HASH_MECHANISM_MD5:
        case UtilitiesSDKConstants.HASH_MECHANISM_SHA1:
        case UtilitiesSDKConstants.HASH_MECHANISM_SHA256:
            return;

        default:
            throw new UtilitiesSDKException(-4201);
        }
    }

    /**
     * Throws an UtilitesSDKException if secret is either null or zero.
     *
     */
    static void validateNonZero(BigInteger secret) throws UtilitiesSDKException {
        // Used for g. Negative values pass, and only null and zero are rejected.
        if (secret == null || BigInteger.ZERO.equals(secret)) {
            throw new UtilitiesSDKException(-4245);
        }
    }

    /**
     * Used for N. It checks the same condition as validateNonZero but reports -4246.
     */
    static void validateNonZeroModulus(BigInteger secret) throws UtilitiesSDKException {
        if (secret == null || BigInteger.ZERO.equals(secret)) {
            throw new UtilitiesSDKException(-4246);
        }
    }

    /**
     * Validates the SRP identity
     *
     */
    static void validateIdentity(byte[] identity) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(identity)) {
            throw new UtilitiesSDKException(-4247);
        }

        // Identity length must be between 4 and 64 bytes. Both bounds share -4248, and 4 and 64
        // are both accepted.
        if (identity.length > 64) {
            throw new UtilitiesSDKException(-4248);
        }

        if (identity.length < 4) {
            throw new UtilitiesSDKException(-4248);
        }
    }

    static void validatePassword(byte[] password) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(password)) {
            throw new UtilitiesSDKException(-4254);
        }

        // Password length must be between 4 and 64 bytes. Both bounds share -4255.
        if (password.length > 64) {
            throw new UtilitiesSDKException(-4255);
        }

        if (password.length < 4) {
            throw new UtilitiesSDKException(-4255);
        }
    }

    /**
     * Validates the SRP salt
     *
     */
    static void validateSalt(byte[] salt) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(salt)) {
            throw new UtilitiesSDKException(-4211);
        }

        // The salt must be exactly 16 bytes. An empty salt gets -4211 rather than -4249.
        if (salt.length != 16) {
            throw new UtilitiesSDKException(-4249);
        }
    }

    /**
     * Validates a public value: present, non-zero and at most 256 bytes long
     *
     */
    private static void validateClientPublicValue(BigInteger secret) throws UtilitiesSDKException {
        // Fail if secret is missing or invalid
        if (secret == null) {
            throw new UtilitiesSDKException(-4240);
        }

        // Zero uses the same code as the multiple-of-N check in validateNotMultipleOf.
        if (BigInteger.ZERO.equals(secret)) {
            throw new UtilitiesSDKException(-4239);
        }

        // Fail if the secret value is longer than 256 bytes
        int bytelength = BigIntegers.asUnsignedByteArray(secret).length;
        // asUnsignedByteArray drops the sign, so the limit is on magnitude: 2048 bits.
        if (bytelength > 256) {
            throw new UtilitiesSDKException(-4241);
        }
    }

    /**
     * Used for A. Null, zero, length and multiple-of-N failures each get different codes than in
     * validateElement.
     */
    static void validateNotMultipleOf(BigInteger secret, BigInteger N) throws UtilitiesSDKException {
        SRP6VascoUtils.validateClientPublicValue(secret);

        // Fail if the value is zero modulo N
        if (secret.mod(N).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4239);
        }
    }

    /**
     * Validates a public value: present, at most 256 bytes long and non-zero modulo N
     *
     */
    static void validateElement(BigInteger secret, BigInteger modulus) throws UtilitiesSDKException {
        if (secret == null) {
            throw new UtilitiesSDKException(-4234);
        }

        // Fail if the secret value is longer than 256 bytes
        int bytelength = BigIntegers.asUnsignedByteArray(secret).length;
        if (bytelength > 256) {
            throw new UtilitiesSDKException(-4235);
        }

        // A value with a zero residue gives a zero share modulo N, so it is rejected.
        if (BigInteger.ZERO.equals(secret) || secret.mod(modulus).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4233);
        }
    }

    /**
     * Validates a 32-byte hashed secret
     *
     */
    static void validateHash(byte[] hash) throws UtilitiesSDKException {
        // The length 32 matches only SHA-256 output, so MD5 and SHA-1 keys are rejected.
        if (UtilitiesSDK.isNullOrEmpty(hash)) {
            throw new UtilitiesSDKException(-4203);
        } else if (hash.length != 32) {
            throw new UtilitiesSDKException(-4204);
        }
    }

    /**
     * Validates evidence
     *
     */
    static void validateEvidenceMessage(byte[] evidence) throws UtilitiesSDKException {
        // An empty array is reported as a length error, not as a missing message.
        if (evidence == null) {
            throw new UtilitiesSDKException(-4250);
        } else if (evidence.length != 32) {
            throw new UtilitiesSDKException(-4251);
        }
    }

    /**
     * Hashes the input with the given mechanism
     *
     */
    private static byte[] computeHash(byte mechanism, byte[] input) throws UtilitiesSDKException {
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(mechanism, input);

        int ret = response.getReturnCode();
        // A failing hash is raised as an exception with the hash's own error code.
        if (ret != 0) {
            throw new UtilitiesSDKException(ret);
        }

        return response.getOutputData();
    }

    /**
     * Convert the integer into its byte representation and apply a hash on it
     *
     */
    private static byte[] computeHashOfInteger(byte mechanism, BigInteger integer) throws UtilitiesSDKException {
        // The unsigned big-endian form has no sign byte, so 255 is hashed as one byte, FF.
        byte[] integerAsBytes = BigIntegers.asUnsignedByteArray(integer);

        return computeHash(mechanism, integerAsBytes);
    }

    /**
     * Converts integer into a byte array and performs a hash function on it
     *
     */
    static byte[] hashInteger(Digest digest, BigInteger input) throws UtilitiesSDKException {
        byte[] byteArray = BigIntegers.asUnsignedByteArray(input);
        byte mechanism = getDigestMechanism(digest);

        return computeHash(mechanism, byteArray);
    }

    /**
     * Performs XOR operation on byteArrays
     *
     */
    private static byte[] xorBytes(byte[] a, byte[] b) {
        // The result is as long as the shorter array. Both hashes here come from the same
        // mechanism, so the lengths are equal.
        byte[] xorbyte = new byte[Math.min(a.length, b.length)];

        for (int i = 0; i < xorbyte.length; i++) {
            xorbyte[i] = (byte) (a[i] ^ b[i]);
        }

        return xorbyte;
    }

    /**
     * Calculates SRP user credentials V
     *
     */
    public static BigInteger calculateV(byte mechanism, BigInteger N, BigInteger g, byte[] salt, byte[] identity,
            byte[] password) throws UtilitiesSDKException {

        try {
            // Verify mechanism is valid
            validateMechanism(mechanism);

            // Fail if modulus is zero or invalid
            validateNonZeroModulus(N);

            validateNonZero(g);

            validateSalt(salt);

            validateIdentity(identity);

            validatePassword(password);

            // Inputs are validated before the builder runs, so errors come back as SDK codes
            // rather than -4299.
            SRP6VerifierBuilder verifierBuilder = new SRP6VerifierBuilder();
            verifierBuilder.init(N, g, getDigest(mechanism));

            return verifierBuilder.generateVerifier(salt, identity, password);

        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Calculates SRP proof for evidence message from the client to the server (M1).
     *
     * <pre>
     * M1 = hash(XOR(hash(N), hash(g)) | hash(I) | s | A | B | K)
     * </pre>
     *
     */
    public static UtilitiesSDKCryptoResponse calculateClientEvidenceMessage(byte mechanism, BigInteger N, BigInteger g, BigInteger A,
            BigInteger B, byte[] K, byte[] identity, byte[] salt) {

        try {
            validateMechanism(mechanism);

            validateNonZeroModulus(N);

            validateNonZero(g);

            // A uses the multiple-of-N check and B the element check, as the client and server do.
            validateNotMultipleOf(A, N);

            validateElement(B, N);

            validateHash(K);

            validateIdentity(identity);

            validateSalt(salt);

            // The fields are joined with no length prefixes, so both sides must use identical byte
            // forms.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Build six blocks
            byte[] hN = SRP6VascoUtils.computeHashOfInteger(mechanism, N);
            byte[] hg = SRP6VascoUtils.computeHashOfInteger(mechanism, g);
            byte[] xor = xorBytes(hN, hg);
            byte[] hI = SRP6VascoUtils.computeHash(mechanism, identity);

            // Build hash input XOR | hash(I) | s | A | B | K
            out.write(xor);
            out.write(hI);
            out.write(salt);
            // A and B use their minimal unsigned form, so a leading zero byte changes the proof.
            out.write(BigIntegers.asUnsignedByteArray(A));
            out.write(BigIntegers.asUnsignedByteArray(B));
            out.write(K);

            byte[] newSrpEvidence = SRP6VascoUtils.computeHash(mechanism, out.toByteArray());

            return new UtilitiesSDKCryptoResponse(0, newSrpEvidence);

        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }

    }

    /**
     * Calculates SRP proof for evidence message from the server to the client (M2).
     *
     * <pre>
     * M2 = hash(A | M1 | K)
     * </pre>
     *
     */
    public static UtilitiesSDKCryptoResponse calculateServerEvidenceMessage(byte mechanism, byte[] clientEvidenceMessage, BigInteger A, byte[] K) {

        try {
            validateMechanism(mechanism);

            // Ensure client evidence message is valid
            validateEvidenceMessage(clientEvidenceMessage);

            // Missing or invalid public value A
            validateClientPublicValue(A);

            validateHash(K);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The order is A, then M1, then K, and it must match the verifying side.
            out.write(BigIntegers.asUnsignedByteArray(A));
            out.write(clientEvidenceMessage);
            out.write(K);

            byte[] newSrpEvidence = SRP6VascoUtils.computeHash(mechanism, out.toByteArray());

            return new UtilitiesSDKCryptoResponse(0, newSrpEvidence);

        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Derive a key from the SRP session key and a label.
     *
     * The derived key is :
     *      HMAC(key, 01 00 || label || 00 || 00 01)
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte[] key, byte label) {
        try {

            // The key must be exactly 32 bytes, the length of an SRP K produced with SHA-256.
            SRP6VascoUtils.validateHash(key);

            byte[] prefix = {0x01, 0x00};
            byte[] suffix = {0x00, 0x01};

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(prefix);
            // write(int) keeps only the low 8 bits, so the label takes up a single byte.
            out.write(label);
            // For example, label 5 gives the message 01 00 05 00 00 01, six bytes in all.
            out.write(0);
            out.write(suffix);

            // Mechanism 3 is fixed here, so the HMAC uses SHA-256 whatever digest the session
            // used.
            return UtilitiesSDK.hmac(UtilitiesSDKConstants.HMAC_MECHANISM_SHA256, out.toByteArray(), key);

        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }
}
