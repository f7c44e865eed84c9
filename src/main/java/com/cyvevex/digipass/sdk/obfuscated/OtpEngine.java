package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.AccountLoader;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;

import java.io.ByteArrayOutputStream;
import com.cyvevex.digipass.sdk.DigipassSDKReturnCodes;

/**
 * OtpEngine — OTP generation and validation algorithms.
 * <p>
 * Contains the core OTP protocol logic: response generation, validation,
 * password change, session advancing and key rotation.
 */
public final class OtpEngine implements DigipassSDKConstants, DigipassModel {

    // ─── Cryptographic Constants ────────────────────────────────────────────
    // Placeholder salt values (16 bytes each).

    private static final byte[] saltPartA = new byte[16];

    private static final byte[] saltPartB = new byte[16];

    private static final byte[] saltPartC = new byte[16];

    private static final byte[] saltPartD = new byte[16];

    private static final byte[] saltPartE = new byte[16];


    // ─── Response Generation ────────────────────────────────────────────────

    /**
     * Generate a response code for a given Digipass.
     * Returns an error code without data on failure, or the 16-byte output on success.
     */
    protected static DataResponse generateResponse(
            String password, DigipassActivator digipass, String platformFingerprint) {

        boolean valueIsResponse = false;

        // State 56 (0x38, '8') or a non-positive state
        if (digipass.stateData.creationVersion == 56 || digipass.stateData.creationVersion <= 0) {
            valueIsResponse = true;
        }

        // -> Perform verifications.
        String computingChallenge;

        // When a password is optional and none is given, the value is derived from the Digipass
        // data instead of the user.
        if (!digipass.digipassParams.passwordMandatory && UtilitiesSDK.isNullOrEmpty(password)) {
            if (valueIsResponse) {
                computingChallenge = buildIdentifierHex(digipass);
            } else {
                computingChallenge = computeDigest(digipass);
            }
        } else {
            int returnCode = validatePasswordLength(password, digipass);
            if (returnCode != 0) {
                return new DataResponse(returnCode, null);
            }
            computingChallenge = password;
        }

        // -> Verify if the password is not trivial (0000, 1234 for example).
        boolean isTrivial = false;
        // Derived values are also subject to the sequence check when weak-password control is on.
        if (!UtilitiesSDK.isNullOrEmpty(computingChallenge) && digipass.digipassParams.weakPasswordControl) {
            isTrivial = isArithmeticSequence(computingChallenge);
        }
        if (isTrivial) {
            return new DataResponse(DigipassSDKReturnCodes.PASSWORD_WEAK, null);
        }

        // The check value is stored before advanceSession, which may overwrite it in state 56 or
        // older storage versions.
        storeCheckValue(computingChallenge, digipass);

        byte[] outputValue = new byte[16];

        // The flag persists in the state data, so later derivations require the same fingerprint.
        // It is set only for parameter version above 7.
        if (!UtilitiesSDK.isNullOrEmpty(platformFingerprint) && digipass.digipassParams.version > 7) {
            digipass.stateData.passwordInKeyDerivation = true;
        }

        // The caller's password goes into the computingChallenge parameter, and the resolved value
        // goes into challenge. advanceSession treats the two differently, so the argument order
        // matters.
        advanceSession(digipass, password, computingChallenge, outputValue, platformFingerprint);

        return new DataResponse(0, outputValue);
    }

    /**
     * Build a hex identifier string from every second byte (0 to 10) of the static vector.
     */
    private static String buildIdentifierHex(DigipassActivator digipass) {
        byte[] s = digipass.digipassParams.staticVector;
        // toHexString does not zero-pad, so a byte 0x05 becomes "5". The result is 6 to 12
        // characters, and check values depend on this exact form.
        return Integer.toHexString(s[0] & 255) + Integer.toHexString(s[2] & 255)
                + Integer.toHexString(s[4] & 255) + Integer.toHexString(s[6] & 255)
                + Integer.toHexString(s[8] & 255) + Integer.toHexString(s[10] & 255);
    }

    /**
     * Compute a hex digest of the static vector bytes and the serial number.
     * Combines six static vector bytes with the first 10 serial bytes, then hashes them.
     */
    public static String computeDigest(DigipassActivator digipass) {
        byte[] s = digipass.digipassParams.staticVector;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(s[0]);
        out.write(s[2]);
        out.write(s[4]);
        out.write(s[6]);
        out.write(s[8]);
        out.write(s[10]);
        // The serial number must have at least 10 bytes and the static vector at least 11, or this
        // throws. The 16 input bytes hash to 32 bytes, which is 64 hex characters.
        out.write(digipass.digipassParams.serialNumber.getBytes(), 0, 10);

        byte[] input = out.toByteArray();
        byte[] hashValue = UtilitiesSDK.hash(HASH_SHA_256, input).getOutputData();
        String digest = UtilitiesSDK.bytesToHexa(hashValue);

        out.reset();
        UtilitiesSDK.resetBytesArray(input);
        UtilitiesSDK.resetBytesArray(hashValue);
        return digest;
    }

    /**
     * Validate password length against digipass parameters.
     * @return 0 if valid, or error code
     */
    private static int validatePasswordLength(String password, DigipassActivator digipass) {
        // Separate codes are returned for null, too short and too long. The bounds are inclusive.
        if (password == null) {
            return -4025;
        }
        if (password.length() < digipass.digipassParams.passwordMinLength) {
            return -4026;
        }
        if (password.length() > digipass.digipassParams.passwordMaxLength) {
            return -4027;
        }
        return 0;
    }

    // ─── Pin Verification ───────────────────────────────────────────────────

    /**
     * Check if a pin is trivial (sequential digits or sequential letters).
     * Empty pins and pins shorter than 4 characters also count as trivial.
     * @return true if trivial (e.g. "0000", "1234", "abcd")
     */
    public static boolean isTrivialPin(String pin) {
        // Null, empty and strings shorter than 4 characters count as trivial.
        if (!UtilitiesSDK.isNullOrEmpty(pin) && pin.length() >= 4) {
            return isArithmeticSequence(pin);
        }
        return true;
    }

    /**
     * Check if a string is an arithmetic sequence (e.g. "1234", "abcd", "4321").
     * Uses the ASCII difference between consecutive characters.
     */
    private static boolean isArithmeticSequence(String s) {
        if (UtilitiesSDK.isNullOrEmpty(s)) {
            return true;
        }

        boolean isDecimal = UtilitiesSDK.isDecimal(s);
        byte[] bytes = s.getBytes();
        // Strings of length 1 or 2 produce at most one difference, so the loop below finds no
        // mismatch and they count as sequences.
        int[] diff = new int[s.length() - 1];

        for (int i = 0; i < diff.length; i++) {
            diff[i] = bytes[i] - bytes[i + 1];

            // For decimal strings the differences wrap modulo 10 into the range -4..5. For
            // example, "8901" gives -1, 9→-1 and -1, so it counts as a sequence. A difference of
            // -5 becomes 5, which makes "0505" trivial too.
            if (isDecimal) {
                if (diff[i] > 5) {
                    diff[i] -= 10;
                } else if (diff[i] <= -5) {
                    diff[i] += 10;
                }
            }
        }

        UtilitiesSDK.resetBytesArray(bytes);

        for (int i = 0; i < diff.length - 1; i++) {
            if (diff[i] != diff[i + 1]) {
                return false;
            }
        }
        return true;
    }

    // ─── Check Value Computation ────────────────────────────────────────────

    /**
     * Store the computed check value in the digipass's state check value buffer.
     */
    private static void storeCheckValue(String computingChallenge, DigipassActivator digipass) {
        // Only 4 bytes are stored. Family 1 sets the first byte and leaves the other three zero.
        System.arraycopy(computeCheckBytes(computingChallenge, digipass), 0, digipass.stateData.checkValue, 0, 4);
    }

    /**
     * Compute check value bytes based on the activation's algorithm family.
     * <p>
     * Family 1: Luhn-style digit sum modulo 10 in the first byte.
     * Family 2: first 4 bytes of a hash of the value.
     */
    private static byte[] computeCheckBytes(String computingChallenge, DigipassActivator digipass) {
        // This reads storageVersion, while generateResponse and verifyResponse pick their value
        // source from creationVersion.
        boolean valueIsResponse = digipass.stateData.storageVersion == 56;
        // Levels other than 1 and 2 return four zero bytes.
        byte[] value = new byte[4];

        if (digipass.digipassParams.passwordCheckLevel == 1) {
            boolean isResponse = valueIsResponse || digipass.stateData.storageVersion <= 0;
            if (isResponse) {
                // Both branches keep only the sum modulo 10, in the first byte. The other branch
                // reduces modulo 32 first: a raw sum of 37 stores 7 here, but 37 % 32 = 5 stores 5
                // there. Changing either branch invalidates stored check values.
                value[0] = (byte) (computeLuhnSum(computingChallenge, false) % 10);
            } else {
                value[0] = (byte) (computeLuhnSum(computingChallenge, true) % 10);
            }
        } else if (digipass.digipassParams.passwordCheckLevel == 2) {
            // Records below storage version 5, or in state 56, keep an MD5 check value. Later
            // records use SHA-256. Only the first 4 hash bytes are compared.
            boolean isResponse = valueIsResponse || digipass.stateData.storageVersion < 5;
            byte algId = isResponse ? HASH_MD5 : HASH_SHA_256;
            System.arraycopy(hashWithAlgorithm(computingChallenge, algId), 0, value, 0, 4);
        }

        return value;
    }

    /**
     * Compute the Luhn-style sum of a challenge, modulo 32.
     */
    private static int computeCheckDigit(String challenge) {
        return computeLuhnSum(challenge, true);
    }

    /**
     * Core Luhn algorithm implementation.
     * <p>
     * Iterates challenge bytes, doubling every other digit starting with the first
     * and subtracting 9 if the result is greater than 9. Optionally returns sum mod 32.
     *
     * @param challenge the challenge string (ASCII digits)
     * @param applyModulo if true, returns (sum % 32)
     * @return Luhn sum (or sum % 32)
     */
    private static int computeLuhnSum(String challenge, boolean applyModulo) {
        byte[] challengeBytes = challenge.getBytes();
        int sum = 0;
        boolean odd = true;

        for (int i = 0; i < challengeBytes.length; i++) {
            // Each byte is taken as its value minus ASCII '0'. Non-digit characters still add to
            // the sum with values outside 0..9.
            int x = challengeBytes[i] - 48;
            // Doubling starts at the first character. For example, "1234" gives 2+2+6+4 = 14.
            if (odd) {
                x <<= 1;
                if (x > 9) {
                    x -= 9;
                }
            }
            sum += x;
            odd = !odd;
        }

        if (applyModulo) {
            sum %= 32;
        }

        return sum;
    }

    /**
     * Hash a string with the given hash algorithm and return the raw byte output.
     */
    private static byte[] hashWithAlgorithm(String input, byte algorithm) {
        byte[] value = input.getBytes();
        byte[] output = UtilitiesSDK.hash(algorithm, value).getOutputData();

        UtilitiesSDK.resetBytesArray(value);
        return output;
    }

    // ─── Key Derivation ────────────────────────────────────────────────────

    /**
     * Build derived key material from the salt bytes.
     * Assembles PARTB + PARTC + PARTD + PARTE into a 64-byte block,
     * converts it to hex, and delegates to {@link #deriveSessionKey}.
     *
     * @param challenge           the challenge or response string
     * @param digipass            the digipass instance
     * @param platformFingerprint optional prefix mixed into the key material
     * @return derived key bytes
     */
    private static byte[] buildKeyMaterial(String challenge, DigipassActivator digipass,
            String platformFingerprint) {
        // Build 64-byte entropy block from salt components
        byte[] entropy = new byte[64];
        // Salt part A is left out here because it goes into computeInitialSeed. The order B, C, D,
        // E fixes the bytes of every derived key.
        System.arraycopy(saltPartB, 0, entropy, 0, 16);
        System.arraycopy(saltPartC, 0, entropy, 16, 16);
        System.arraycopy(saltPartD, 0, entropy, 32, 16);
        System.arraycopy(saltPartE, 0, entropy, 48, 16);

        // Convert entropy to hex string
        String postfix = UtilitiesSDK.bytesToHexa(entropy);

        // The entropy is passed as hex and decoded again in deriveSessionKey, so that method
        // receives the same 64 bytes.
        return deriveSessionKey(challenge, digipass, platformFingerprint, postfix);
    }

    /**
     * Perform final key derivation from hashed material and challenge.
     * <p>
     * Combines prefix (if enabled) + serial number + static vector + entropy,
     * hashes the material, then derives a 16-byte key from the challenge
     * with the iteration count calculated from digipass params.
     *
     * @param challenge           the challenge or response string
     * @param digipass            the digipass instance
     * @param platformFingerprint optional prefix, used only when enabled in the state
     * @param postfix             hex encoded entropy appended to the material
     * @return derived 16-byte key
     */
    public static byte[] deriveSessionKey(
            String challenge, DigipassActivator digipass, String platformFingerprint, String postfix) {

        String prefix = "";
        // The fingerprint is mixed in only after the state flag has been set. Once stored, the
        // flag makes every later derivation depend on the same fingerprint.
        if (digipass.stateData.passwordInKeyDerivation && !UtilitiesSDK.isNullOrEmpty(platformFingerprint)) {
            prefix = platformFingerprint;
        }

        byte[] prefixBytes = prefix.getBytes();
        byte[] serialBytes = digipass.digipassParams.serialNumber.getBytes();
        byte[] staticVectorBytes = digipass.digipassParams.staticVector;
        byte[] entropyBytes = UtilitiesSDK.hexaToBytes(postfix);

        int totalLength = prefixBytes.length + serialBytes.length + staticVectorBytes.length + entropyBytes.length;
        byte[] material = new byte[totalLength];

        int offset = 0;
        System.arraycopy(prefixBytes, 0, material, offset, prefixBytes.length);
        offset += prefixBytes.length;
        System.arraycopy(serialBytes, 0, material, offset, serialBytes.length);
        offset += serialBytes.length;
        System.arraycopy(staticVectorBytes, 0, material, offset, staticVectorBytes.length);
        offset += staticVectorBytes.length;
        System.arraycopy(entropyBytes, 0, material, offset, entropyBytes.length);

        byte[] hashedMaterial = UtilitiesSDK.hash(HASH_SHA_256, material).getOutputData();

        // iterations = count * 10^exponent, at least 1
        int iterations = digipass.digipassParams.iterationNumber;
        for (int i = 0; i < digipass.digipassParams.iterationPower; i++) {
            iterations *= 10;
        }
        // A count of 0 would give zero PBKDF2 iterations, so it is raised to 1.
        if (iterations == 0) {
            iterations = 1;
        }

        // The challenge is the PBKDF2 password and the SHA-256 of the material is the salt. The
        // output is 16 bytes.
        byte[] derivedKey = UtilitiesSDK.deriveKey(
                UtilitiesSDKConstants.SKD_MECHANISM_PBKDF2_HMAC_SHA256, challenge.getBytes(), hashedMaterial, iterations, 16).getOutputData();

        UtilitiesSDK.resetBytesArray(entropyBytes);
        UtilitiesSDK.resetBytesArray(material);
        UtilitiesSDK.resetBytesArray(hashedMaterial);

        return derivedKey;
    }

    // ─── Session & Key Rotation ─────────────────────────────────────────────

    /**
     * Advance the digipass session after a successful operation.
     * Updates the session keys, the check value and the output in the state.
     *
     * @param computingChallenge the value supplied by the caller (may be null or empty)
     * @param challenge the value the check value and seeds are computed from
     * @param out  16-byte output buffer; when not empty it is used as the key for the session update
     * @param platformFingerprint optional prefix for key derivation
     */
    protected static void advanceSession(DigipassActivator digipass, String computingChallenge, String challenge, byte[] out, String platformFingerprint) {
        boolean outIsEmpty = UtilitiesSDK.isNullOrEmpty(out);

        // Neither output nor value supplied: the digest of the Digipass data is used instead
        boolean useDigest = outIsEmpty && UtilitiesSDK.isNullOrEmpty(computingChallenge);

        // Re-encrypt the session key when leaving state 56 ('8').
        if (digipass.stateData.storageVersion == 56 && outIsEmpty) {
            byte[] response = new byte[16];
            StringBuffer responseBuffer = new StringBuffer(challenge);
            // The buffer doubles until it is longer than 10 characters, so that 10 bytes can be
            // copied next. For example, "1234" becomes "12341234" and then "1234123412341234", and
            // the loop stops. An empty challenge stays empty, so the copy below throws.
            for (int i = 1; i < 8; i++) {
                responseBuffer.append(responseBuffer.toString());
                if (responseBuffer.length() > 10) {
                    break;
                }
            }
            byte[] xCipherInput = responseBuffer.toString().getBytes();
            System.arraycopy(xCipherInput, 0, response, 0, 10);

            String serialSuffix = digipass.digipassParams.serialNumber.substring(3);
            // The copy starts at index 1 of substring(3), so serial bytes from index 4 onward land
            // in response[10..15]. They fit only if the serial has at most 10 single-byte
            // characters. A 10-character serial gives exactly 6 bytes.
            System.arraycopy(serialSuffix.getBytes(), 1, response, 10, serialSuffix.length() - 1);
            // The condition is <=, so the block is encrypted iterationNumber + 1 times. An
            // iterationNumber of 0 still gives one pass.
            for (int i = 0; i <= digipass.digipassParams.iterationNumber; i++) {
                response = UtilitiesSDK.encrypt(
                        CIPHER_MECHANISM_DES3, CIPHER_MODE_CBC, digipass.digipassParams.staticVector, null, response).getOutputData();
            }

            UtilitiesSDK.resetBytesArray(xCipherInput);

            byte[] cipherInput = computeInitialSeed(challenge, digipass);
            byte[] xCipherOutput = UtilitiesSDK.decrypt(
                    CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, response, null, digipass.stateData.encryptedOtpKeys).getOutputData();

            System.arraycopy(xCipherOutput, 0, digipass.stateData.auxiliaryKeys, 0, 16);

            System.arraycopy(
                    UtilitiesSDK.encrypt(
                    CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, cipherInput, null, xCipherOutput).getOutputData(), 0,
                    digipass.stateData.encryptedOtpKeys, 0, 16);

            UtilitiesSDK.resetBytesArray(xCipherOutput);
            UtilitiesSDK.resetBytesArray(response);
            UtilitiesSDK.resetBytesArray(cipherInput);
        }

        // Update the session key (state 56 or non-positive state).
        if (digipass.stateData.storageVersion == 56 || digipass.stateData.storageVersion <= 0) {
            String value = computingChallenge;
            if (useDigest) {
                value = computeDigest(digipass);
                storeCheckValue(value, digipass);
            }

            if (outIsEmpty) {
                byte[] seed = computeInitialSeed(challenge, digipass);
                System.arraycopy(seed, 0, out, 0, 16);
                UtilitiesSDK.resetBytesArray(seed);
            }

            // DES takes the first 8 bytes of out as its key. In state 56 these are the seed of the
            // challenge, the same key the re-encryption above used. That is why this block must
            // run after that one.
            byte[] cipherInput = OtpGenerator.CodecUtils.subBytes(out, 0, 8);

            byte[] xCipherOutput2 = UtilitiesSDK.decrypt(
                    CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, cipherInput, null, digipass.stateData.encryptedOtpKeys).getOutputData();
            UtilitiesSDK.resetBytesArray(cipherInput);

            // With the digest path, out is replaced before the AES step. The keys are therefore
            // decrypted under one seed and stored under the digest's seed.
            if (useDigest) {
                byte[] cipherInput3 = computeInitialSeed(value, digipass);
                System.arraycopy(cipherInput3, 0, out, 0, 16);
                UtilitiesSDK.resetBytesArray(cipherInput3);
            }

            byte[] xCipherInput = UtilitiesSDK.encrypt(CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, out, null, xCipherOutput2).getOutputData();

            // Update internal variables.
            System.arraycopy(xCipherOutput2, 0, digipass.stateData.auxiliaryKeys, 0, 16);
            System.arraycopy(xCipherInput, 0, digipass.stateData.encryptedOtpKeys, 0, 16);

            UtilitiesSDK.resetBytesArray(xCipherOutput2);

            // Update the check value for algorithm family 1.
            if (outIsEmpty && digipass.digipassParams.passwordCheckLevel == 1) {
                byte[] generatedValue = new byte[4];
                generatedValue[0] = (byte) (computeCheckDigit(value) % 10);
                System.arraycopy(generatedValue, 0, digipass.stateData.checkValue, 0, 4);
            }
        }

        // Rotate the keys from the seed and the derived key material.
        if ((digipass.stateData.storageVersion == 56 || digipass.stateData.storageVersion < 3) && outIsEmpty) {
            String value = computingChallenge;
            if (useDigest) {
                value = computeDigest(digipass);
            }

            byte[] seed = computeInitialSeed(value, digipass);
            byte[] keyMaterial = buildKeyMaterial(value, digipass, platformFingerprint);

            rotateKeys(digipass, seed, keyMaterial, false);

            UtilitiesSDK.resetBytesArray(seed);
            UtilitiesSDK.resetBytesArray(keyMaterial);
        }

        // Update the check value for algorithm family 2.
        if ((digipass.stateData.storageVersion == 56 || digipass.stateData.storageVersion < 5) && outIsEmpty
                && digipass.digipassParams.passwordCheckLevel == 2) {
            System.arraycopy(hashWithAlgorithm(challenge, HASH_SHA_256), 0, digipass.stateData.checkValue, 0, 4);
        }

        // Fill the output with the derived key material.
        if (outIsEmpty) {
            String value = computingChallenge;
            if (useDigest) {
                value = computeDigest(digipass);
            }
            byte[] keyMaterial = buildKeyMaterial(value, digipass, platformFingerprint);
            System.arraycopy(keyMaterial, 0, out, 0, keyMaterial.length);
            UtilitiesSDK.resetBytesArray(keyMaterial);
        }

        // Default Status.
        digipass.stateData.storageVersion = 5;
    }

    /**
     * Compute the initial seed.
     * Repeated hash of (input + first 10 serial number bytes + PART A), then extract first 16 bytes.
     */
    private static byte[] computeInitialSeed(String input, DigipassActivator digipass) {
        // Lengths are counted in characters, so the input must encode to one byte per character.
        // The serial must have at least 10 bytes.
        byte[] seedInput = new byte[input.length() + 10 + 16];
        byte[] challengeBytes = input.getBytes();
        System.arraycopy(challengeBytes, 0, seedInput, 0, input.length());
        System.arraycopy(digipass.digipassParams.serialNumber.getBytes(), 0, seedInput, input.length(), 10);
        System.arraycopy(saltPartA, 0, seedInput, input.length() + 10, 16);

        byte[] seedHash = seedInput;
        // Hashing runs iterationNumber + 1 times. After the first pass the buffer is 32 bytes, and
        // the first 16 become the seed.
        for (int i = 0; i < digipass.digipassParams.iterationNumber + 1; i++) {
            seedHash = UtilitiesSDK.hash(HASH_SHA_256, seedHash).getOutputData();
        }
        byte[] seed = new byte[16];
        System.arraycopy(seedHash, 0, seed, 0, 16);
        UtilitiesSDK.resetBytesArray(seedHash);
        UtilitiesSDK.resetBytesArray(challengeBytes);
        return seed;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // VALIDATION & SYNCHRONIZATION
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Load the Digipass and validate a response against it.
     */
    public static ValidationResponse validate(byte[] staticVector, byte[] dynamicVector, String password, String platformFingerprint) {
        try {
            DigipassActivator digipassResult = AccountLoader.loadFromVectors(staticVector, dynamicVector);
            if (digipassResult.isActivated()) {
                ValidationResponse validationResponse = verifyResponse(
                        password, 
                        digipassResult,
                        platformFingerprint);
                digipassResult.wipeSecrets();
                return validationResponse;
            } else {
                digipassResult.wipeSecrets();
                return new ValidationResponse(
                        DigipassSDKReturnCodes.STATUS_INVALID, digipassResult.stateData.status, AccountLoader.toDynamicVector(digipassResult), 0, null);
            }
        } catch (DigipassException e) {
            // A DigipassException keeps its own code. Anything else maps to UNKNOWN_ERROR with the
            // exception attached.
            return new ValidationResponse(e.getErrorCode());
        } catch (Exception e) {
            return new ValidationResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Verify the Response for a given Digipass
     * <p>
     * Generate the new session keys if the response is successfully verified
     */
    protected static ValidationResponse verifyResponse(
            String password, DigipassActivator digipass, String platformFingerprint) {
        int attempt = 0;
        String computedResponse;

        boolean valueIsResponse = false;
        if (digipass.stateData.creationVersion == 56 || digipass.stateData.creationVersion <= 0) {
            valueIsResponse = true;
        }

        // -> Perform verifications.
        if (digipass.digipassParams.version <= 7
                ? (digipass.digipassParams.passwordMandatory || !UtilitiesSDK.isNullOrEmpty(password))
                : digipass.stateData.passwordProtected) {
            int returnCode = validatePasswordLength(password, digipass);
            if (returnCode != 0) {
                return createValidationResponse(returnCode, digipass);
            }
            computedResponse = password;
        } else {
            // An unprotected record rejects any supplied password instead of ignoring it.
            if (!UtilitiesSDK.isNullOrEmpty(password)) {
                return createValidationResponse(DigipassSDKReturnCodes.NOT_PASSWORD_PROTECTED, digipass);
            }
            if (valueIsResponse) {
                computedResponse = buildIdentifierHex(digipass);
            } else {
                computedResponse = computeDigest(digipass);
            }
        }

        byte[] compare = computeCheckBytes(computedResponse, digipass);
        boolean checkFailed = false;
        for (int i = 0; i < compare.length; i++) {
            if (compare[i] != digipass.stateData.checkValue[i]) {
                checkFailed = true;
                break;
            }
        }
        if (!checkFailed) {
            digipass.stateData.status = STATUS_ACTIVATED;
            digipass.stateData.passwordFatalCounter = digipass.digipassParams.passwordFatal;
        } else {
            // With passwordFatal N, N wrong attempts return PASSWORD_WRONG and the next one
            // reaches 0 here. For example, N=3 counts 3→2→1→0, and the fourth failure locks.
            if (digipass.stateData.passwordFatalCounter == 0) {
                // In mode 0 the record is wiped and locked. Any other mode falls through, marks
                // the state, and still advances the session with return code 0.
                if (digipass.digipassParams.penaltyResetMode == 0) {
                    digipass.wipeSecrets();
                    digipass.stateData.status = STATUS_LOCKED;
                    return createValidationResponse(DigipassSDKReturnCodes.PASSWORD_LOCK, digipass);
                } else {
                    digipass.stateData.status = STATUS_GENERATE_INVALID_OTP;
                }
            } else {
                digipass.stateData.passwordFatalCounter--;
                return new ValidationResponse(
                        DigipassSDKReturnCodes.PASSWORD_WRONG, digipass.stateData.status, 
                        AccountLoader.toDynamicVector(digipass), digipass.stateData.passwordFatalCounter, null);
            }
        }

        byte[] encryptionKey = new byte[16];

        // encryptionKey receives the session key. authenticateUser later passes it to rotateKeys
        // as the current key.
        advanceSession(digipass, password, computedResponse, encryptionKey, platformFingerprint);

        // attempt is never changed from 0 in this method.
        return new ValidationResponse(0, digipass.stateData.status, AccountLoader.toDynamicVector(digipass), attempt, encryptionKey);
    }

    /**
     * Verify the current code and, on success, store a new password and rotate the keys.
     *
     * @param staticVector        the stored Digipass data
     * @param dynamicVector       the stored Digipass data
     * @param oldPassword         the current code to verify
     * @param newPassword         the new password
     * @param platformFingerprint optional prefix mixed into key derivation
     * @return the return code and the updated Digipass data.
     * A value of 0 means the method returned successfully.
     */
    public static GenericResponse authenticateUser(
            byte[] staticVector, byte[] dynamicVector, String oldPassword,
            String newPassword, String platformFingerprint) {
        try {
            DigipassActivator digipassResult = AccountLoader.loadFromVectors(staticVector, dynamicVector);

            if (digipassResult.isActivated()) {

                DigipassActivator digipass = digipassResult;
                ValidationResponse validationResponse = verifyResponse(oldPassword,
                        digipass,
                        platformFingerprint);

                GenericResponse result;
                if (validationResponse.getReturnCode() != 0) {
                    result = new GenericResponse(
                            validationResponse.getReturnCode(), digipass.stateData.status, 
                            AccountLoader.toDynamicVector(digipass), validationResponse.getAttemptLeft());
                } else {
                    int returnCode = validatePasswordLength(newPassword, digipass);
                    if (returnCode != 0) {
                        result = new GenericResponse(
                                returnCode, digipass.stateData.status, AccountLoader.toDynamicVector(digipass));
                    } else {
                        // Only with weak-password control is the new password rejected when it is
                        // a sequence or equal to the old one.
                        if (digipass.digipassParams.weakPasswordControl
                                && (isArithmeticSequence(newPassword) || newPassword.equals(oldPassword))) {
                            result = new GenericResponse(
                                    DigipassSDKReturnCodes.PASSWORD_WEAK, digipass.stateData.status, AccountLoader.toDynamicVector(digipass));
                        } else {
                            // The check value is stored before rotation, so the next verification
                            // compares against the new password.
                            storeCheckValue(newPassword, digipass);
                            byte[] output;
                            
                            output = buildKeyMaterial(newPassword, digipass, platformFingerprint);
                            
                            rotateKeys(digipass, validationResponse.getEncryptionKey(), output, true);
                            // From now on, version 8 and later records require a password in
                            // verifyResponse.
                            digipass.stateData.passwordProtected = true;
                            result = new GenericResponse(
                                    0, digipass.stateData.status, AccountLoader.toDynamicVector(digipass));
                            
                            UtilitiesSDK.resetBytesArray(output);
                        }
                    }
                }
                digipassResult.wipeSecrets();
                return result;
            } else {
                digipassResult.wipeSecrets();
                return new GenericResponse(
                        DigipassSDKReturnCodes.STATUS_INVALID, digipassResult.stateData.status,
                        AccountLoader.toDynamicVector(digipassResult));
            }
        } catch (DigipassException e) {
            return new GenericResponse(e.getErrorCode());
        } catch (Exception e) {
            return new GenericResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Force the synchronization of the session keys of the Digipass instance
     * with the given keys.
     *
     * @param staticVector  the stored Digipass data
     * @param dynamicVector the stored Digipass data
     * @param oldKey        the key used to advance and decrypt the current keys
     * @param newKey        the key used to encrypt the new keys
     * @return a GenericResponse object containing the return code of the {@link GenericResponse#getReturnCode() synchronize} 
     * method and the Digipass updates
     */
    public static GenericResponse synchronize(
            byte[] staticVector, byte[] dynamicVector, byte[] oldKey, byte[] newKey) {
        try {
            // Both keys are checked before the record is loaded, so a bad key returns without
            // touching the vectors.
            int returnCode = DigipassActivator.validateKeyLength(oldKey);
            if (returnCode != 0) {
                return new GenericResponse(returnCode);
            }

            returnCode = DigipassActivator.validateKeyLength(newKey);
            if (returnCode != 0) {
                return new GenericResponse(returnCode);
            }

            DigipassActivator digipassResult = AccountLoader.loadFromVectors(staticVector, dynamicVector);
            if (digipassResult.isActivated()) {
                DigipassActivator digipass = digipassResult;

                rotateKeys(digipass, oldKey, newKey, true);

                GenericResponse validationResultForActivated = new GenericResponse(0, digipass.stateData.status, AccountLoader.toDynamicVector(digipass));

                digipassResult.wipeSecrets();
                return validationResultForActivated;
            } else {
                digipassResult.wipeSecrets();
                return new GenericResponse(
                        DigipassSDKReturnCodes.STATUS_INVALID, digipassResult.stateData.status,
                        AccountLoader.toDynamicVector(digipassResult));
            }
        } catch (DigipassException e) {
            return new GenericResponse(e.getErrorCode());

        } catch (Exception e) {
            return new GenericResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Rotate the session key and the storage key.
     *
     * @param digipass   the digipass instance
     * @param currentKey key used to decrypt the current keys
     * @param newKey     key used to encrypt the keys again
     * @param forceNew   if true, advance the session with currentKey first
     */
    private static void rotateKeys(DigipassActivator digipass, byte[] currentKey, byte[] newKey, boolean forceNew) {
        if (forceNew) {
            // Passing currentKey as out makes advanceSession use it as the session key before the
            // keys are decrypted below.
            advanceSession(digipass, null, null, currentKey, null);
        }

        // Both key sets are decrypted under currentKey and re-encrypted under newKey. Only the
        // first 16 bytes of each result are kept, and the plain copies stay in the auxiliary
        // fields.
        byte[] otpKeys = UtilitiesSDK.decrypt(
                CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, currentKey, null, digipass.stateData.encryptedOtpKeys).getOutputData();

        System.arraycopy(otpKeys, 0, digipass.stateData.auxiliaryKeys, 0, 16);

        byte[] dpPlusOtpKeys = UtilitiesSDK.decrypt(
                CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, currentKey, null, digipass.stateData.encryptedDpPlusOtpKeys).getOutputData();

        System.arraycopy(dpPlusOtpKeys, 0, digipass.stateData.auxiliaryDpPlusKeys, 0, 16);

        System.arraycopy(
                UtilitiesSDK.encrypt(
                        CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, newKey, null, otpKeys).getOutputData(),
                0, digipass.stateData.encryptedOtpKeys, 0, 16);

        System.arraycopy(
                UtilitiesSDK.encrypt(
                        CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, newKey, null, dpPlusOtpKeys).getOutputData(),
                0, digipass.stateData.encryptedDpPlusOtpKeys, 0, 16);

        UtilitiesSDK.resetBytesArray(otpKeys);
        UtilitiesSDK.resetBytesArray(dpPlusOtpKeys);
    }

    /**
     * Build a failed validation response from current digipass state.
     */
    private static ValidationResponse createValidationResponse(int returnCode, DigipassActivator digipass) {
        return new ValidationResponse(
                returnCode, digipass.stateData.status, AccountLoader.toDynamicVector(digipass), 0, null);
    }

    /**
     * Return code with the generated output data.
     */
    public static final class DataResponse extends DigipassResponse {

        byte[] data;

        public DataResponse(int returnCode, byte[] data) {
            super(returnCode);
            this.data = data;
        }
    }
}
