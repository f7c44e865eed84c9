/*
 * Checks a password, or a default built from the serial number and key bytes when none is given,
 * against an activator's stored check digits, and uses it to derive the keys that wrap the
 * activator's observation and status keys. The public methods validate, verifyChallenge and
 * rotateKeys decode an activator from two serialized arrays through DataCodec, refuse an inactive
 * one with -4031, and return the re-encoded state. checkResponse and prepareKeyResponse pick the
 * password bytes, then compare or store check digits before calling processResponse, which moves
 * older data versions to version 7 and can write a 16-byte key into the caller's array.
 * applyKeyRotation re-wraps both stored keys from an old wrapping key to a new one. Errors come
 * back as negative codes: ErrorCodeException gives its own code and any other exception gives
 * -4999.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.DataCodec;
import com.cyvevex.digipass.sdk.models.ErrorCodeException;
import com.cyvevex.digipass.sdk.models.StatusCodes;
import com.cyvevex.digipass.sdk.obfuscated.ByteArrays.ByteUtils;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Holds no instance state: every member is static and works on the activator passed in, changing
 * its state arrays in place.
 */
public final class DigipassResponder implements DigipassSDKConstants, StatusCodes {
    /**
     * Sixteen bytes that computeBlock appends after the password and the first 10 serial bytes
     * before hashing.
     */
    private static final byte[] fixedSalt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Key given to decryptAESCTRWithMasterKey in deriveSecret to unwrap the fixed hex constant
     * used in key derivation.
     */
    private static final byte[] masterKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Pairs a result code with the 16-byte key from processResponse; on every error path in
     * prepareKeyResponse the data is null.
     */
    public static final class KeyResponse extends DigipassResponse {
        byte[] data;

        public KeyResponse(int result, byte[] bArr) {
            super(result);
            this.data = bArr;
        }
    }

    /**
     * Sets up the first password. If a password is mandatory or one is supplied, its declared
     * length is bounds-checked. Otherwise a default is built: hexSerialPart for activation version
     * 56 or at most 0, and hashIdentity otherwise. After the weak-password test, check digits for
     * the chosen bytes are stored so checkResponse can compare against them later. processResponse
     * then fills a new 16-byte array that is returned as the key.
     */
    protected static KeyResponse prepareKeyResponse(byte[] responseData, int responseDataLength, DigipassActivator activator, String externalObjectId) {
        boolean hashedSerialRequired;
        byte[] responseToStore = ByteUtils.copyBytes(responseData);
        if (activator.state.activationVersion == 56 || activator.state.activationVersion <= 0) {
            hashedSerialRequired = true;
        } else {
            hashedSerialRequired = false;
        }
        int responseToStoreLength;
        // A supplied password is kept with its declared length, not its array length.
        if (activator.config.passwordMandatory || (!UtilitiesSDK.isNullOrEmpty(responseData))) {
            int returnCode = checkInputBounds(responseData, responseDataLength, activator);
            if (returnCode != 0) {
                UtilitiesSDK.resetBytesArray(responseToStore);
                return new KeyResponse(returnCode, null);
            }
            responseToStoreLength = responseDataLength;
        } else {
            String hashedSerial;
            if (hashedSerialRequired) {
                hashedSerial = hexSerialPart(activator);
            } else {
                hashedSerial = hashIdentity(activator);
            }
            responseToStore = hashedSerial.getBytes();
            responseToStoreLength = hashedSerial.length();
        }
        // By De Morgan this rejects with -4028 only when all three hold: the bytes are non-empty,
        // weak checking is enabled, and isBytePasswordWeak reports them weak.
        if (!(UtilitiesSDK.isNullOrEmpty(responseToStore) || !activator.config.weakPasswordCheck || !UtilitiesSDK.isBytePasswordWeak(responseToStore))) {
            UtilitiesSDK.resetBytesArray(responseToStore);
            return new KeyResponse(-4028, null);
        }
        storeCheckDigits(responseToStore, activator);
        byte[] response = new byte[16];
        // Only configurations newer than version 7 with a non-empty id set this flag.
        // deriveKeyMaterial reads it and then mixes the package name into its salt.
        if (!(UtilitiesSDK.isNullOrEmpty(externalObjectId) || activator.config.version <= 7)) {
            activator.state.useExternalId = true;
        }
        processResponse(activator, responseData, responseDataLength, responseToStore, responseToStoreLength, response, externalObjectId);
        UtilitiesSDK.resetBytesArray(responseToStore);
        return new KeyResponse(0, response);
    }

    /**
     * Joins the unpadded hex of derivationKey bytes 0, 2, 4, 6, 8 and 10, so the key needs at
     * least 11 bytes. Integer.toHexString drops leading zeros: bytes 0x05 and 0xA0 give "5" and
     * "a0". The result is therefore 6 to 12 characters long.
     */
    private static String hexSerialPart(DigipassActivator activator) {
        byte[] keyBytes = activator.config.derivationKey;
        return Integer.toHexString(keyBytes[0] & 255) + Integer.toHexString(keyBytes[2] & 255) + Integer.toHexString(keyBytes[4] & 255) + Integer.toHexString(keyBytes[6] & 255) + Integer.toHexString(keyBytes[8] & 255) + Integer.toHexString(keyBytes[10] & 255);
    }

    /**
     * Hashes, with algorithm 3, the six even-indexed key bytes 0 to 10 followed by the first 10
     * bytes of the serial number, and returns the digest as hex. A serial shorter than 10 bytes
     * makes ByteArrayOutputStream.write throw IndexOutOfBoundsException.
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each key byte.
     */
    public static String hashIdentity(DigipassActivator activator) {
        byte[] keyBytes = activator.config.derivationKey;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(keyBytes[0]);
        os.write(keyBytes[2]);
        os.write(keyBytes[4]);
        os.write(keyBytes[6]);
        os.write(keyBytes[8]);
        os.write(keyBytes[10]);
        os.write(activator.config.serialNumber.getBytes(), 0, 10);
        byte[] identityBytes = os.toByteArray();
        byte[] data = UtilitiesSDK.hash((byte) 3, identityBytes).getOutputData();
        String hash = UtilitiesSDK.bytesToHexa(data);
        os.reset();
        UtilitiesSDK.resetBytesArray(identityBytes);
        UtilitiesSDK.resetBytesArray(data);
        return hash;
    }

    /**
     * Tests the declared length, not data.length. With minimum 6 and maximum 20, a length of 5
     * gives -4026, 21 gives -4027, and 6 through 20 give 0. A null array gives -4025 whatever the
     * length.
     */
    private static int checkInputBounds(byte[] data, int dataLength, DigipassActivator activator) {
        if (data == null) {
            return -4025;
        }
        if (dataLength < activator.config.minPasswordLength) {
            return -4026;
        }
        if (dataLength > activator.config.maxPasswordLength) {
            return -4027;
        }
        return 0;
    }

    @SneakyThrows
    public static void checkLengths(byte[] data, int dataLength) {
        boolean invalidLength = false;
        if (UtilitiesSDK.isNullOrEmpty(data) && dataLength < 0) {
            invalidLength = true;
        }
        if (!UtilitiesSDK.isNullOrEmpty(data) && dataLength <= 0) {
            invalidLength = true;
        }
        if (invalidLength) {
            throw new ErrorCodeException(-4086);
        }
        boolean lengthTooLarge = false;
        if (UtilitiesSDK.isNullOrEmpty(data) && dataLength > 0) {
            lengthTooLarge = true;
        }
        if (!UtilitiesSDK.isNullOrEmpty(data) && dataLength > data.length) {
            lengthTooLarge = true;
        }
        if (lengthTooLarge) {
            throw new ErrorCodeException(-4087);
        }
    }

    /**
     * Copies exactly four bytes, so state.checkDigits must hold at least four.
     */
    private static void storeCheckDigits(byte[] data, DigipassActivator activator) {
        System.arraycopy(computeCheckDigits(data, activator), 0, activator.state.checkDigits, 0, 4);
    }

    /**
     * Mode 1 stores one Luhn digit in byte 0. It uses the raw sum for data version 56 or at most
     * 0, and otherwise the sum mod 32, then mod 10. Mode 2 stores the first four bytes of a hash:
     * algorithm 1 for version 56 or below 5, and algorithm 3 otherwise. Any other mode returns
     * four zero bytes.
     */
    private static byte[] computeCheckDigits(byte[] data, DigipassActivator activator) {
        boolean useStrongCryptography;
        int computedCheckDigit = 0;
        if (activator.state.dataVersion == 56) {
            useStrongCryptography = true;
        } else {
            useStrongCryptography = false;
        }
        byte[] checkDigits = new byte[4];
        if (activator.config.checkDigitMode == 1) {
            // computedCheckDigit works as a flag here before it holds the digit.
            if (useStrongCryptography || activator.state.dataVersion <= 0) {
                computedCheckDigit = 1;
            }
            if (computedCheckDigit != 0) {
                computedCheckDigit = luhnChecksum(data, false) % 10;
            } else {
                computedCheckDigit = luhnChecksum(data, true) % 10;
            }
            checkDigits[0] = (byte) computedCheckDigit;
        } else if (activator.config.checkDigitMode == 2) {
            byte[] output;
            if (useStrongCryptography || activator.state.dataVersion < 5) {
                computedCheckDigit = 1;
            }
            if (computedCheckDigit != 0) {
                output = hashData(data, (byte) 1);
            } else {
                output = hashData(data, (byte) 3);
            }
            System.arraycopy(output, 0, checkDigits, 0, 4);
        }
        return checkDigits;
    }

    /**
     * Always takes the mod-32 Luhn sum, the same form computeCheckDigits uses in mode 1 once the
     * data version is above 0 and not 56.
     */
    private static int luhnCheck(byte[] data) {
        return luhnChecksum(data, true);
    }

    /**
     * Each byte is read as an ASCII digit (value minus 48), and non-digits are not rejected.
     * Starting from the first byte, every other value is doubled, and 9 is taken off when the
     * doubled value is over 9. For "59": 5 doubles to 10 and becomes 1, 9 stays, so the sum is 10.
     * Mod 32 it is still 10.
     */
    private static int luhnChecksum(byte[] data, boolean modulo) {
        int i;
        int sum = 0;
        boolean alternate = true;
        for (i = 0; i < data.length; i++) {
            int val = data[i] - 48;
            if (alternate && (val <<= 1) > 9) {
                val -= 9;
            }
            sum += val;
            alternate = !alternate;
        }
        if (modulo) {
            i = sum % 32;
        } else {
            i = sum;
        }
        return i;
    }

    /**
     * Returns the hash of data under the given algorithm id; callers keep only the first four
     * bytes.
     */
    private static byte[] hashData(byte[] data, byte algorithm) {
        byte[] copy = ByteUtils.copyBytes(data);
        byte[] result = UtilitiesSDK.hash(algorithm, data).getOutputData();
        UtilitiesSDK.resetBytesArray(copy);
        return result;
    }

    /**
     * Unwraps a fixed hex constant with masterKey through AES-CTR, turns the result back into hex,
     * and passes it to deriveKeyMaterial as the master key string.
     */
    private static byte[] deriveSecret(byte[] data, DigipassActivator activator, String packageName) {
        return deriveKeyMaterial(data, activator, packageName, UtilitiesSDK.bytesToHexa(UtilitiesSDK.decryptAESCTRWithMasterKey(masterKey, UtilitiesSDK.hexaToBytes("B3ED8F23EAD45DDC6312F148F657AFE4C0F1F426D40E288CCE40758CBABC3EFE4B2D5D904DF5DC6EAF0D90030E090E3FC642AD54EC519980B4D4AB7CCC8A6CCF")).getOutputData()));
    }

    /**
     * The salt is the algorithm-3 hash of application data, serial number, derivation key and
     * master key bytes, in that order. The application data is the package name only when
     * state.useExternalId is set and the name is non-empty; otherwise it is empty. The iteration
     * count is iterationBase × 10^iterationExponent, worked out in int: base 5 and exponent 3 give
     * 5000. A count of 0 becomes 1. deriveKey then produces 16 bytes from inputKey, the salt and
     * that count.
     */
    public static byte[] deriveKeyMaterial(byte[] inputKey, DigipassActivator activator, String packageName, String masterKey) {
        String externalObjectId = "";
        if (activator.state.useExternalId && !UtilitiesSDK.isNullOrEmpty(packageName)) {
            externalObjectId = packageName;
        }
        byte[] applicationData = externalObjectId.getBytes();
        byte[] configurationKey = activator.config.serialNumber.getBytes();
        byte[] derivationKey = activator.config.derivationKey;
        byte[] binMasterKey = UtilitiesSDK.hexaToBytes(masterKey);
        byte[] tmp = new byte[(((applicationData.length + configurationKey.length) + derivationKey.length) + binMasterKey.length)];
        System.arraycopy(applicationData, 0, tmp, 0, applicationData.length);
        int currentPosition = applicationData.length + 0;
        System.arraycopy(configurationKey, 0, tmp, currentPosition, configurationKey.length);
        currentPosition += configurationKey.length;
        System.arraycopy(derivationKey, 0, tmp, currentPosition, derivationKey.length);
        // The master key goes right after the derivation key, so currentPosition is not advanced
        // again.
        System.arraycopy(binMasterKey, 0, tmp, currentPosition + derivationKey.length, binMasterKey.length);
        byte[] tmp2 = UtilitiesSDK.hash((byte) 3, tmp).getOutputData();
        int iterations = activator.config.iterationBase;
        for (int i = 0; i < activator.config.iterationExponent; i++) {
            iterations *= 10;
        }
        if (iterations == 0) {
            iterations = 1;
        }
        byte[] derivedMaterial = UtilitiesSDK.deriveKey((byte) 3, inputKey, tmp2, iterations, 16).getOutputData();
        UtilitiesSDK.resetBytesArray(binMasterKey);
        UtilitiesSDK.resetBytesArray(tmp);
        UtilitiesSDK.resetBytesArray(tmp2);
        return derivedMaterial;
    }

    /**
     * Updates the activator's wrapped observation key and can write a 16-byte key into response.
     * Each block is guarded by the data version and by whether response or inputKey is missing, so
     * older stored formats get re-wrapped in steps. When response is supplied and the data version
     * is already 7, only the version markers at the end change.
     */
    protected static void processResponse(DigipassActivator activator, byte[] inputKey, int inputLength, byte[] responseToStore, int responseToStoreLength, byte[] response, String packageName) {
        byte[] secretKey;
        byte[] derivedKey;
        // Only applyKeyRotation's own call passes a key here; the entry points pass a 16-byte
        // array.
        boolean responseMissing = UtilitiesSDK.isNullOrEmpty(response);
        // Both missing means no password reached this call, so hashIdentity stands in for it
        // below.
        boolean inputsMissing = responseMissing && UtilitiesSDK.isNullOrEmpty(inputKey);
        // Version 56 with no response: the observation key is first unwrapped with a key made by
        // repeated encryption of password and serial bytes. It is then re-wrapped under
        // computeBlock of the stored password, so the next block can continue from there.
        if (activator.state.dataVersion == 56 && responseMissing) {
            byte[] data = new byte[16];
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            tmp.write(responseToStore, 0, responseToStore.length);
            for (int i = 1; i < 8; i++) {
                byte[] buff = tmp.toByteArray();
                tmp.write(buff, tmp.size(), tmp.size() << 1);
                if (tmp.size() > 10) {
                    break;
                }
            }
            byte[] repeated = tmp.toByteArray();
            System.arraycopy(repeated, 0, data, 0, 10);
            // From substring(3), index 1 onward fills bytes 10 to 15. Serial "ABCDEFGHIJ" gives
            // "DEFGHIJ", and its last six bytes "EFGHIJ" fill the block exactly.
            String tmp2 = activator.config.serialNumber.substring(3);
            System.arraycopy(tmp2.getBytes(), 1, data, 10, tmp2.length() - 1);
            // The loop runs iterationBase + 1 times because j runs up to iterationBase inclusive.
            for (int j = 0; j <= activator.config.iterationBase; j++) {
                data = UtilitiesSDK.encrypt((byte) 2, (byte) 2, activator.config.derivationKey, null, data).getOutputData();
            }
            tmp.reset();
            UtilitiesSDK.resetBytesArray(repeated);
            byte[] tmp3 = computeBlock(responseToStore, responseToStoreLength, activator);
            derivedKey = UtilitiesSDK.decrypt((byte) 1, (byte) 2, data, null, activator.state.encryptedObservationKey).getOutputData();
            System.arraycopy(derivedKey, 0, activator.state.observationKey, 0, 16);
            System.arraycopy(UtilitiesSDK.encrypt((byte) 1, (byte) 2, tmp3, null, derivedKey).getOutputData(), 0, activator.state.encryptedObservationKey, 0, 16);
            UtilitiesSDK.resetBytesArray(derivedKey);
            UtilitiesSDK.resetBytesArray(data);
            UtilitiesSDK.resetBytesArray(tmp3);
        }
        // Version 56 or at most 0: the observation key is unwrapped with the first 8 bytes of the
        // response under algorithm 1. It is then re-wrapped under the full 16-byte response with
        // algorithm 3, the scheme applyKeyRotation expects.
        if (activator.state.dataVersion == 56 || activator.state.dataVersion <= 0) {
            byte[] rawResponseToStore = ByteUtils.copyBytes(inputKey);
            int length = inputLength;
            if (inputsMissing) {
                String hashedSerial = hashIdentity(activator);
                rawResponseToStore = hashedSerial.getBytes();
                length = hashedSerial.length();
                storeCheckDigits(rawResponseToStore, activator);
            }
            // With no response given, the response becomes computeBlock of the stored password,
            // matching the key the previous block wrapped with.
            if (responseMissing) {
                derivedKey = computeBlock(responseToStore, responseToStoreLength, activator);
                System.arraycopy(derivedKey, 0, response, 0, 16);
                UtilitiesSDK.resetBytesArray(derivedKey);
            }
            byte[] responseHead = ByteUtils.copyRange(response, 0, 8);
            byte[] currentKey = UtilitiesSDK.decrypt((byte) 1, (byte) 2, responseHead, null, activator.state.encryptedObservationKey).getOutputData();
            UtilitiesSDK.resetBytesArray(responseHead);
            // This replaces the response only after it has been used to unwrap, so the new wrap
            // uses the serial-based default.
            if (inputsMissing) {
                derivedKey = computeBlock(rawResponseToStore, length, activator);
                System.arraycopy(derivedKey, 0, response, 0, 16);
                UtilitiesSDK.resetBytesArray(derivedKey);
            }
            byte[] encrypted = UtilitiesSDK.encrypt((byte) 3, (byte) 2, response, null, currentKey).getOutputData();
            System.arraycopy(currentKey, 0, activator.state.observationKey, 0, 16);
            System.arraycopy(encrypted, 0, activator.state.encryptedObservationKey, 0, 16);
            UtilitiesSDK.resetBytesArray(currentKey);
            // The data version becomes 7 at the end, and computeCheckDigits then uses the mod-32
            // Luhn form. The mode-1 digit is rebuilt with luhnCheck so the next comparison
            // matches.
            if (responseMissing && activator.config.checkDigitMode == 1) {
                derivedKey = new byte[4];
                derivedKey[0] = (byte) (luhnCheck(rawResponseToStore) % 10);
                System.arraycopy(derivedKey, 0, activator.state.checkDigits, 0, 4);
            }
            UtilitiesSDK.resetBytesArray(rawResponseToStore);
        }
        // Versions 56 or below 3 with no response move both wrapped keys from the computeBlock key
        // to the deriveSecret key. Passing false stops applyKeyRotation from calling back into
        // this method.
        if ((activator.state.dataVersion == 56 || activator.state.dataVersion < 3) && responseMissing) {
            byte[] rawResponseToStore2 = ByteUtils.copyBytes(inputKey);
            int length2 = inputLength;
            if (inputsMissing) {
                String hashedSerial2 = hashIdentity(activator);
                rawResponseToStore2 = hashedSerial2.getBytes();
                length2 = hashedSerial2.length();
            }
            derivedKey = computeBlock(rawResponseToStore2, length2, activator);
            secretKey = deriveSecret(rawResponseToStore2, activator, packageName);
            applyKeyRotation(activator, derivedKey, secretKey, false);
            UtilitiesSDK.resetBytesArray(rawResponseToStore2);
            UtilitiesSDK.resetBytesArray(derivedKey);
            UtilitiesSDK.resetBytesArray(secretKey);
        }
        // After the bump to version 7, mode 2 check digits use hash algorithm 3, so they are
        // rebuilt with algorithm 3 here.
        if ((activator.state.dataVersion == 56 || activator.state.dataVersion < 5) && responseMissing && activator.config.checkDigitMode == 2) {
            System.arraycopy(hashData(responseToStore, (byte) 3), 0, activator.state.checkDigits, 0, 4);
        }
        // The response receives the deriveSecret key, which is what verifyChallenge later hands to
        // applyKeyRotation as the current wrapping key.
        if (responseMissing) {
            secretKey = ByteUtils.copyBytes(inputKey);
            if (inputsMissing) {
                secretKey = hashIdentity(activator).getBytes();
            }
            derivedKey = deriveSecret(secretKey, activator, packageName);
            System.arraycopy(derivedKey, 0, response, 0, derivedKey.length);
            UtilitiesSDK.resetBytesArray(secretKey);
            UtilitiesSDK.resetBytesArray(derivedKey);
        }
        // Marks the data as migrated so later calls skip the version-gated blocks above.
        activator.state.dataVersion = 7;
        if (activator.config.version <= 7) {
            activator.state.activationVersion = 7;
        }
    }

    /**
     * Builds password bytes (the declared length), then the first 10 serial bytes, then fixedSalt.
     * With an 8-byte password the buffer is 34 bytes. It hashes this with algorithm 3
     * iterationBase + 1 times, each round hashing the previous digest, and keeps the first 16
     * bytes. The digest must therefore be at least 16 bytes long.
     */
    private static byte[] computeBlock(byte[] responseToStore, int responseToStoreLength, DigipassActivator activator) {
        byte[] tmp = new byte[((responseToStoreLength + 10) + 16)];
        byte[] rawResponseToStore = ByteUtils.copyBytes(responseToStore);
        System.arraycopy(rawResponseToStore, 0, tmp, 0, responseToStoreLength);
        int currentPosition = responseToStoreLength + 0;
        System.arraycopy(activator.config.serialNumber.getBytes(), 0, tmp, currentPosition, 10);
        System.arraycopy(fixedSalt, 0, tmp, currentPosition + 10, 16);
        for (int i = 0; i < activator.config.iterationBase + 1; i++) {
            tmp = UtilitiesSDK.hash((byte) 3, tmp).getOutputData();
        }
        byte[] block = new byte[16];
        System.arraycopy(tmp, 0, block, 0, 16);
        UtilitiesSDK.resetBytesArray(tmp);
        UtilitiesSDK.resetBytesArray(rawResponseToStore);
        return block;
    }

    /**
     * Checks the declared password length first, then decodes the activator. resetSecrets runs on
     * the inactive path and after checkResponse, so the decoded keys are wiped before the encoded
     * state is returned.
     */
    public static ValidationResponse validate(byte[] data, byte[] challenge, byte[] responseData, int responseDataLength, String packageName) {
        ValidationResponse validationResponse;
        try {
            checkLengths(responseData, responseDataLength);
            DigipassActivator activator = DataCodec.decodePair(data, challenge);
            if (!activator.isActive()) {
                activator.resetSecrets();
                return new ValidationResponse(-4031, activator.state.status, DataCodec.encode(activator), 0, null);
            }
            validationResponse = checkResponse(responseData, responseDataLength, activator, packageName);
            activator.resetSecrets();
        } catch (ErrorCodeException e) {
            validationResponse = new ValidationResponse(e.getErrorCode());
        } catch (Exception e2) {
            validationResponse = new ValidationResponse(-4999, e2);
        }
        return validationResponse;
    }

    /**
     * For configurations newer than version 7, a password is length-checked only after
     * passwordChanged is set. Before that, only empty input is accepted, the serial-based default
     * is used, and any password gives -4066. Older configurations follow prepareKeyResponse's
     * rule. The computed check digits are then compared with the stored ones. A match sets status
     * 1 and refills the attempts. With maxAttempts 3, three misses return -4029 with 2, 1 and 0
     * left; a fourth under failure mode 0 wipes secrets, sets status 2 and returns -4030.
     */
    protected static ValidationResponse checkResponse(byte[] responseData, int responseDataLength, DigipassActivator activator, String packageName) {
        byte[] responseToStore = ByteUtils.copyBytes(responseData);
        int responseToStoreLength;
        boolean bExpectedCard;
        if (activator.state.activationVersion == 56 || activator.state.activationVersion <= 0) {
            bExpectedCard = true;
        } else {
            bExpectedCard = false;
        }
        if (activator.config.version > 7) {
            if (activator.state.passwordChanged) {
                int returnCode = checkInputBounds(responseData, responseDataLength, activator);
                if (returnCode != 0) {
                    UtilitiesSDK.resetBytesArray(responseToStore);
                    return errorResponse(returnCode, activator);
                }
                responseToStoreLength = responseDataLength;
            } else if (UtilitiesSDK.isNullOrEmpty(responseData)) {
                String hashedSerial;
                if (bExpectedCard) {
                    hashedSerial = hexSerialPart(activator);
                } else {
                    hashedSerial = hashIdentity(activator);
                }
                responseToStore = hashedSerial.getBytes();
                responseToStoreLength = hashedSerial.length();
            } else {
                UtilitiesSDK.resetBytesArray(responseToStore);
                return errorResponse(-4066, activator);
            }
        } else if (activator.config.passwordMandatory || (!UtilitiesSDK.isNullOrEmpty(responseData))) {
            int returnCode = checkInputBounds(responseData, responseDataLength, activator);
            if (returnCode != 0) {
                UtilitiesSDK.resetBytesArray(responseToStore);
                return errorResponse(returnCode, activator);
            }
            responseToStoreLength = responseDataLength;
        } else {
            String hashedSerial2;
            if (bExpectedCard) {
                hashedSerial2 = hexSerialPart(activator);
            } else {
                hashedSerial2 = hashIdentity(activator);
            }
            responseToStore = hashedSerial2.getBytes();
            responseToStoreLength = hashedSerial2.length();
        }
        boolean bCompleteMatch = true;
        // All four bytes must match; mode 1 compares the three unused zero bytes as well.
        byte[] computedCheckDigits = computeCheckDigits(responseToStore, activator);
        for (int i = 0; i < 4; i++) {
            if (computedCheckDigits[i] != activator.state.checkDigits[i]) {
                bCompleteMatch = false;
                break;
            }
        }
        if (bCompleteMatch) {
            activator.state.status = 1;
            activator.state.attemptsLeft = activator.config.maxAttempts;
        } else if (activator.state.attemptsLeft != 0) {
            activator.state.attemptsLeft--;
            UtilitiesSDK.resetBytesArray(responseToStore);
            return new ValidationResponse(-4029, activator.state.status, DataCodec.encode(activator), activator.state.attemptsLeft, null);
        } else if (activator.config.failureMode == 0) {
            activator.resetSecrets();
            activator.state.status = 2;
            UtilitiesSDK.resetBytesArray(responseToStore);
            return errorResponse(-4030, activator);
        } else {
            activator.state.status = 3;
        }
        byte[] response = new byte[16];
        processResponse(activator, responseData, responseDataLength, responseToStore, responseToStoreLength, response, packageName);
        UtilitiesSDK.resetBytesArray(responseToStore);
        return new ValidationResponse(0, activator.state.status, DataCodec.encode(activator), 0, response);
    }

    /**
     * Changes the password. The current password (responseData) must pass checkResponse, whose
     * result carries the current encryption key. The new password (challengeData) is then
     * length-checked and, when weak checking is on, rejected with -4028 if it is weak or equal to
     * the old one. On success the new check digits are stored, a new key is derived, both wrapped
     * keys are rotated to it, and passwordChanged is set. From then on, configurations newer than
     * version 7 require an explicit password.
     */
    public static GenericResponse verifyChallenge(byte[] serStatusData, byte[] serCryptoData, byte[] responseData, int responseDataLength, byte[] challengeData, int challengeDataLength, String packageName) {
        GenericResponse genericResponse;
        try {
            checkLengths(responseData, responseDataLength);
            checkLengths(challengeData, challengeDataLength);
            DigipassActivator activator = DataCodec.decodePair(serStatusData, serCryptoData);
            if (!activator.isActive()) {
                activator.resetSecrets();
                return new GenericResponse(-4031, activator.state.status, DataCodec.encode(activator));
            }
            ValidationResponse response = checkResponse(responseData, responseDataLength, activator, packageName);
            if (response.getReturnCode() != 0) {
                genericResponse = new GenericResponse(response.getReturnCode(), activator.state.status, DataCodec.encode(activator), response.getAttemptLeft());
            } else {
                int returnCode = checkInputBounds(challengeData, challengeDataLength, activator);
                if (returnCode != 0) {
                    genericResponse = new GenericResponse(returnCode, activator.state.status, DataCodec.encode(activator));
                } else if (activator.config.weakPasswordCheck && (UtilitiesSDK.isBytePasswordWeak(challengeData) || Arrays.equals(challengeData, responseData))) {
                    genericResponse = new GenericResponse(-4028, activator.state.status, DataCodec.encode(activator));
                } else {
                    storeCheckDigits(challengeData, activator);
                    byte[] newEncryptionKey = deriveSecret(challengeData, activator, packageName);
                    applyKeyRotation(activator, response.getEncryptionKey(), newEncryptionKey, true);
                    activator.state.passwordChanged = true;
                    genericResponse = new GenericResponse(0, activator.state.status, DataCodec.encode(activator));
                    UtilitiesSDK.resetBytesArray(newEncryptionKey);
                }
            }
            activator.resetSecrets();
        } catch (ErrorCodeException e) {
            genericResponse = new GenericResponse(e.getErrorCode());
        } catch (Exception e2) {
            genericResponse = new GenericResponse(-4999, e2);
        }
        return genericResponse;
    }

    /**
     * Checks both key lengths before decoding anything, returning the first non-zero code, old key
     * first.
     */
    public static GenericResponse rotateKeys(byte[] serStatusData, byte[] serCryptoData, byte[] oldEncryptionKey, byte[] newEncryptionKey) {
        GenericResponse genericResponse;
        try {
            int returnCodeOld = DigipassActivator.checkMasterKeyLength(oldEncryptionKey);
            if (returnCodeOld != 0) {
                return new GenericResponse(returnCodeOld);
            }
            int returnCodeNew = DigipassActivator.checkMasterKeyLength(newEncryptionKey);
            if (returnCodeNew != 0) {
                return new GenericResponse(returnCodeNew);
            }
            DigipassActivator activator = DataCodec.decodePair(serStatusData, serCryptoData);
            if (!activator.isActive()) {
                activator.resetSecrets();
                return new GenericResponse(-4031, activator.state.status, DataCodec.encode(activator));
            }
            applyKeyRotation(activator, oldEncryptionKey, newEncryptionKey, true);
            genericResponse = new GenericResponse(0, activator.state.status, DataCodec.encode(activator));
            activator.resetSecrets();
        } catch (ErrorCodeException e) {
            genericResponse = new GenericResponse(e.getErrorCode());
        } catch (Exception e2) {
            genericResponse = new GenericResponse(-4999, e2);
        }
        return genericResponse;
    }

    /**
     * With populateResponse set, processResponse runs first with the old key as the response, so
     * data still at version 56 or at most 0 is brought to the algorithm-3 wrapping before
     * rotation. Both keys are unwrapped with the old key before either is re-wrapped with the new
     * one. The plaintext copies stay in the state arrays until resetSecrets.
     */
    private static void applyKeyRotation(DigipassActivator activator, byte[] oldEncryptionKey, byte[] newEncryptionKey, boolean populateResponse) {
        if (populateResponse) {
            processResponse(activator, null, 0, null, 0, oldEncryptionKey, null);
        }
        byte[] oldObservationKey = UtilitiesSDK.decrypt((byte) 3, (byte) 2, oldEncryptionKey, null, activator.state.encryptedObservationKey).getOutputData();
        System.arraycopy(oldObservationKey, 0, activator.state.observationKey, 0, 16);
        byte[] oldStatusKey = UtilitiesSDK.decrypt((byte) 3, (byte) 2, oldEncryptionKey, null, activator.state.encryptedStatusKey).getOutputData();
        System.arraycopy(oldStatusKey, 0, activator.state.statusKey, 0, 16);
        System.arraycopy(UtilitiesSDK.encrypt((byte) 3, (byte) 2, newEncryptionKey, null, oldObservationKey).getOutputData(), 0, activator.state.encryptedObservationKey, 0, 16);
        System.arraycopy(UtilitiesSDK.encrypt((byte) 3, (byte) 2, newEncryptionKey, null, oldStatusKey).getOutputData(), 0, activator.state.encryptedStatusKey, 0, 16);
        UtilitiesSDK.resetBytesArray(oldObservationKey);
        UtilitiesSDK.resetBytesArray(oldStatusKey);
    }

    /**
     * Reports no attempts and no key, but still returns the encoded state so the caller can save
     * any status change.
     */
    private static ValidationResponse errorResponse(int returnCode, DigipassActivator activator) {
        return new ValidationResponse(returnCode, activator.state.status, DataCodec.encode(activator), 0, null);
    }
}
