package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.WhiteBoxCipher;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageGenerator;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;
import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.obfuscated.WhiteBoxAes;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * The Utilities SDK engine class. It only offers static methods: string checks,
 * hexadecimal conversions, hashing, key derivation, encryption and decryption,
 * and Secure Channel message handling.
 *
 */
public final class UtilitiesSDK implements UtilitiesSDKConstants {

	/* ************************* */
	/** {@name} Version constants */
	/* ************************* */

	/** API Level version number */
	public static final String VERSION = "4.16.1";

	/** 64 bits (8 bytes) each for the AES key used by decryptHexString. */
    private static final byte[] keyPart1 =  {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart2 =  {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart3 =  {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart4 =  {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /** 64 bits (8 bytes) each for the IV used by decryptHexString. */
    private static final byte[] ivPart1  =  {0x2d, (byte)0x91, 0x6b, (byte)0x88, (byte)0xc3, 0x24, (byte)0xfb, (byte)0xdc};
    private static final byte[] ivPart2  =  {0x01, (byte)0x92, (byte)0xb4, (byte)0xb8, 0x55, 0x57, 0x35, (byte)0x82};
    
    /* *********************************** */
    /** {@name} Utility methods */
    /* *********************************** */

	/**
	 * Constructor.
	 */
	private UtilitiesSDK() {}

	/**
	 * Is this string containing only digits ?
	 * @param inString the String to be evaluated
	 * @return true if str contains only digit characters, 0-9.
	 */
	public static boolean isDecimal(final String inString) {
		// Null and empty strings count as decimal. Callers that need at least one digit must check
		// that separately. The same holds for the hexadecimal and alphanumeric checks below.
		if (isNullOrEmpty(inString)) {
			return true;
		}

		for (int i = 0; i < inString.length(); i++) {
			// Only ASCII '0' to '9' pass; other Unicode digits are rejected.
			if (inString.charAt(i) < '0' || inString.charAt(i) > '9') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this string containing only hexa decimal characters ?
	 * @param inString the String to be evaluated
	 * @return true if str contains only hexa decimal characters:
	 *              0-9, or a-f, or A-F
	 */
	public static boolean isHexaDecimal(final String inString) {
		if (isNullOrEmpty(inString)) {
			return true;
		}

		for (int i = 0; i < inString.length(); i++) {
			final char c = inString.charAt(i);

			if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this string containing only alphanumeric (letters or digits) ?
	 * @param inString the String to be evaluated
	 * @return true if str contains only alphanumeric characters:
	 *              0-9, or a-z, or A-Z
	 */
	public static boolean isAlphanumeric(final String inString) {
		if (isNullOrEmpty(inString)) {
			return true;
		}

		for (int i = 0; i < inString.length(); i++) {
			final char c = inString.charAt(i);

			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this byte array null or empty ?
	 * <p>
	 *     If any of its bytes are != 0, the input byte array is considered non null and non empty.
	 * </p>
	 *
	 * @param byteArray the byte array that we need to verify
	 * @return true, if the input array is null or empty
	 */
	public static boolean isNullOrEmpty(byte[] byteArray) {
		if (byteArray == null || byteArray.length == 0) {
			return true;
		}

		// Any array of only zero bytes also counts as empty here, whatever its length; {0, 0, 0}
		// returns true.
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this string null or empty ?
	 *
	 * If the String object is set to empty or not even instantiated, the input string is considered null.
	 *
	 * @param stringValue the string value that we need to verify
	 * @return true, if the input string is null or empty
	 */
	public static boolean isNullOrEmpty(String stringValue) {
		if(stringValue == null || stringValue.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets all bytes from an array object to 0 using a for loop.
	 * @param bytesArray we are interested in setting all the byte's value to 0
	 */
	public static void resetBytesArray(byte[] bytesArray) {
		if (bytesArray != null) {
			for (int i = 0; i < bytesArray.length; i++) {
				bytesArray[i] = 0;
			}
		}
	}

	/**
	 * Convert a byte array into an hexadecimal string.
	 *
	 * @param bin the byte array to convert
	 * @return   hex formatted string, or null if bin is null
	 */
	public static String bytesToHexa(byte[] bin) {
		if (bin == null) {
			return null;
		}

		final StringBuffer sb = new StringBuffer();
		String h;

		for (int i = 0; i < bin.length; ++i) {
			// The mask stops sign extension: without it, byte -1 would print as "ffffffff" instead
			// of "ff".
			h = Integer.toHexString(bin[i] & 0xFF);

			// Single-digit values are zero-padded so every byte takes exactly two characters, e.g.
			// 0x0A becomes "0A".
			if (h.length() == 1) {
				sb.append('0');
			}

			sb.append(h);
		}

		return sb.toString().toUpperCase();
	}

	/**
	* Convert an hexadecimal string into a byte array.
	*
	* @param hexa  the String to be converted
	* @param bytes the result of the convertion
	* @param offset the offset of the first converted byte
	* @return   the number of converted bytes
	*/
	public static int hexaToBytes(final String hexa, byte[] bytes, int offset) {
		int i;
		// An odd-length string loses its last character: "ABC" yields one byte. The target array
		// must have room for offset + byteCount bytes. This overload does not accept null.
		final int byteCount = hexa.length() / 2;

		for (i = 0; i < byteCount; i++) {
			// High nibble first: "3F" gives (3 << 4) + 15 = 63.
			bytes[offset + i] = (byte) ((hexDigitToByte(hexa.charAt(2 * i)) << 4) + hexDigitToByte(hexa.charAt(2 * i + 1)));
		}

		return byteCount;
	}
	/**
	 * Convert an hexadecimal string into a byte array.
	 *
	 * @param hexa the string to be converted
	 * @return  the result of the conversion, or null if hexa is null
	 */
	public static byte[] hexaToBytes(final String hexa) {
		if (hexa == null) {
			return null;
		}

		final byte[] bytes = new byte[hexa.length() / 2];
		hexaToBytes(hexa, bytes, 0);
		return bytes;
	}
	/**
	* Convert an hexadecimal character into a byte.
	*
	* @param digit  the hexa decimal as a char to be converted
	* @return   the resulting byte; the digit is not validated
	*/
	private static byte hexDigitToByte(final char digit) {
		final byte b;

		// The digit is not checked. The branches rely on ASCII order ('a' > 'A' > '0'), so any
		// other character yields an arbitrary value. '\n' is 10, so 'c' gives 10 + 2 = 12.
		if (digit >= 'a') {
			b = (byte) ('\n' + (byte)(digit - 'a'));
		}
		else if (digit >= 'A') {
			b = (byte) ('\n' + (byte)(digit - 'A'));
		}
		else {
			b = (byte)(digit - '0');
		}

		return b;
	}

	/* ************************ */
	/** {@name} Crypto methods */
	/* ************************ */

	/**
	 * Compute a hash value using MD5, SHA-1 or SHA-256 digest.
	 *
	 * @param mechanism the mechanism e.g. {@link UtilitiesSDKConstants#HASH_MECHANISM_MD5},
	 *        {@link UtilitiesSDKConstants#HASH_MECHANISM_SHA1},
	 *        or {@link UtilitiesSDKConstants#HASH_MECHANISM_SHA256}
	 * @param dataIn the data to hash
	 * @return the hash value
	 */
	public static UtilitiesSDKCryptoResponse hash(final byte mechanism, final byte[] dataIn) {
		// Return parameter -4205:  Data to be processed is null (or invalid).
		if (dataIn == null) {
			return new UtilitiesSDKCryptoResponse(-4205);
		}

		// Return parameter -4201: Unknown or unsupported crypt algorithm.
		if (mechanism != HASH_MECHANISM_MD5 && mechanism != HASH_MECHANISM_SHA1 && mechanism != HASH_MECHANISM_SHA256) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}

		final Digest digest;

		switch (mechanism) {
			case HASH_MECHANISM_SHA1 : { // SHA-1
				digest = new SHA1Digest();

				break;
			}

			case HASH_MECHANISM_SHA256 : { // SHA-256
				digest = new SHA256Digest();

				break;
			}

			default : {// MD5
				digest = new MD5Digest();
			}
		}

		// The output size follows the digest: 16 bytes for MD5, 20 for SHA-1, 32 for SHA-256.
		final byte[] digestBytes = new byte[digest.getDigestSize()];
		digest.update(dataIn, 0, dataIn.length);
		digest.doFinal(digestBytes, 0);

		return new UtilitiesSDKCryptoResponse(0, digestBytes);
	}

	/**
	 * Compute a mac value using an HMAC digest.
	 *
	 * @param mechanism the mechanism e.g. {@link UtilitiesSDKConstants#HMAC_MECHANISM_SHA256}
	 * @param dataIn the data to hash
	 * @param key the key to use for the HMAC
	 * @return the full HMAC value
	 */
	public static UtilitiesSDKCryptoResponse hmac(final byte mechanism, final byte[] dataIn, final byte[] key) {
		// Return parameter -4205:  Data to be processed is null (or invalid).
		if (dataIn == null) {
			return new UtilitiesSDKCryptoResponse(-4205);
		}
		
		// Return parameter -4203: The key data to be used in a cryptographic mechanism is null, or of invalid length for the mechanisms.
		if (key == null) {
			return new UtilitiesSDKCryptoResponse(-4203);
		}

		// Return parameter -4201: Unknown or unsupported crypt algorithm.
		if (mechanism != HMAC_MECHANISM_SHA256) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}

		final Digest digest = new SHA256Digest();
		final HMac hMac = new HMac(digest);
		final KeyParameter params = new KeyParameter(key);
		hMac.init(params);

		final byte[] digestBytes = new byte[digest.getDigestSize()];
		hMac.update(dataIn, 0, dataIn.length);
		hMac.doFinal(digestBytes, 0);

		return new UtilitiesSDKCryptoResponse(0, digestBytes);
	}

	/**
	 * Derive a key using PBKDF2 and HMAC SHA-256.
	 *
	 * @param mechanism the mechanism e.g. {@link UtilitiesSDKConstants#SKD_MECHANISM_PBKDF2_HMAC_SHA256}
	 * @param keyData the key data
	 * @param salt the salt
	 * @param iterationCount the iteration count
	 * @param dataOutLength the length of the derived key
	 * @return the derived key
	 */
	public static UtilitiesSDKCryptoResponse deriveKey(final byte mechanism, final byte[] keyData, final byte[] salt, final int iterationCount, final int dataOutLength) {
		// The checks run in this order, so when several arguments are invalid the first failing
		// one decides the code.
		if (mechanism != SKD_MECHANISM_PBKDF2_HMAC_SHA256) {
			return new UtilitiesSDKCryptoResponse(-4201);
		}

		if (keyData == null) {
			return new UtilitiesSDKCryptoResponse(-4210);
		}
		// Unlike PBKDF2_HMAC_SHA256, which treats a null salt as empty, this entry point rejects
		// it.
		if (salt == null) {
			return new UtilitiesSDKCryptoResponse(-4211);
		}
		if (iterationCount <= 0) {
			return new UtilitiesSDKCryptoResponse(-4212);
		}
		// Only a zero length is rejected here. The length then sizes the arrays inside
		// generateDerivedKey.
		if (dataOutLength == 0) {
			return new UtilitiesSDKCryptoResponse(-4209);
		}

		final PBKDF2_HMAC_SHA256 pbkdf2 = new PBKDF2_HMAC_SHA256();
		final byte[] result = pbkdf2.generateDerivedKey(keyData, salt, iterationCount, dataOutLength);

		return new UtilitiesSDKCryptoResponse(0, result);
	}

	/**
	 * Encryption operation.
	 *
	 * @param crypt the encryption algorithm
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DES},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DESEDE},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_AES}
	 * @param mode the encryption mode
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MODE_ECB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CBC},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_OFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CTR}
	 * @param key the key to use
	 * @param initialVector the initial vector. Must be set to null if not required
	 * @param dataIn the data to encrypt
	 * @return the encrypted data
	 */
	public static UtilitiesSDKCryptoResponse encrypt(
		final byte crypt,
		final byte mode,
		final byte[] key,
		final byte[] initialVector,
		final byte[] dataIn
	) {
		final int errorCode;

		// Validation runs first, so runBlockCipher only sees parameters that passed these checks.
		// On success errorCode is 0 and is reused as the success code.
		if ((errorCode = validateCryptoParameters(crypt, mode, key, initialVector, dataIn)) != 0) {
			return new UtilitiesSDKCryptoResponse(errorCode);
		}

		try {
			final byte[] enc = runBlockCipher(true, crypt, mode, key, initialVector, dataIn);

			return new UtilitiesSDKCryptoResponse(errorCode, enc);
		}
		catch (final UtilitiesSDKException e) {
			return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
		}
	}
	/**
	 * Decryption operation.
	 *
	 * @param crypt the encryption algorithm
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DES},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DESEDE},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_AES}
	 * @param mode the encryption mode
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MODE_ECB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CBC},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_OFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CTR}
	 * @param key the key to use
	 * @param initialVector the initial vector. Must be set to null if not required
	 * @param dataIn the data to decrypt
	 * @return the decrypted data
	 */
	public static UtilitiesSDKCryptoResponse decrypt(
		final byte crypt,
		final byte mode,
		final byte[] key,
		final byte[] initialVector,
		final byte[] dataIn
	) {
		final int errorCode;

		if ((errorCode = validateCryptoParameters(crypt, mode, key, initialVector, dataIn)) != 0) {
			return new UtilitiesSDKCryptoResponse(errorCode);
		}

		try {
			final byte[] decrypted = runBlockCipher(false, crypt, mode, key, initialVector, dataIn);

			return new UtilitiesSDKCryptoResponse(errorCode, decrypted);
		}
		catch (final UtilitiesSDKException e) {
			return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
		}
	}
	/**
	 * Check if parameters are compatible with the crypto operation used.
	 *
	 * @param crypt the encryption algorithm
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DES},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DESEDE},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_AES}
	 * @param mode the encryption mode
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MODE_ECB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CBC},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_OFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CTR}
	 * @param key the key to use
	 * @param initialVector the initial vector. Must be set to null if not required
	 * @param dataIn the data to decrypt
	 * @return the return code value (0 if the parameters are compatible)
	 */
	private static int validateCryptoParameters(final byte crypt, final byte mode, final byte[] key, final byte[] initialVector, final byte[] dataIn) {
		final int blockSizeIV;

		// Check input parameters
		if (key == null) {
			return -4203;
		}

		if (dataIn == null) {
			return -4205;
		}

		if (crypt != CRYPT_MECHANISM_DES && crypt != CRYPT_MECHANISM_DESEDE && crypt != CRYPT_MECHANISM_AES) {
			return -4201;
		}

		// Only ECB, CBC, CFB and CTR are accepted. Any other mode value, including CRYPT_MODE_OFB,
		// returns -4202.
		if (mode != CRYPT_MODE_ECB && mode != CRYPT_MODE_CBC && mode != CRYPT_MODE_CFB && mode != CRYPT_MODE_CTR) {
			return -4202;
		}

		switch (crypt) {
			case CRYPT_MECHANISM_DES : { // DES
				blockSizeIV = 8;

				if (key.length != blockSizeIV) {
					return -4204;
				}

				// No padding is applied anywhere. ECB and CBC therefore need whole 8-byte blocks,
				// while CFB and CTR accept any data length.
				if (mode != CRYPT_MODE_CFB && mode != CRYPT_MODE_CTR && dataIn.length % blockSizeIV != 0) {
					return -4206;
				}

				// A null IV passes this check. For CBC and CFB the cipher is then set up with the
				// key alone; only CTR rejects a null IV, further down.
				if ((mode == CRYPT_MODE_CBC || mode == CRYPT_MODE_CTR || mode == CRYPT_MODE_CFB) && initialVector != null && initialVector.length != blockSizeIV) {
					return -4207;
				}

			break;
			}

			case CRYPT_MECHANISM_DESEDE : { // DESede
				blockSizeIV = 8;

				// DESede takes a 16-byte or a 24-byte key.
				if (key.length != 16 && key.length != 24) {
					return -4204;
				}

				if (mode != CRYPT_MODE_CFB && mode != CRYPT_MODE_CTR && dataIn.length % blockSizeIV != 0) {
					return -4206;
				}

				if ((mode == CRYPT_MODE_CBC || mode == CRYPT_MODE_CTR || mode == CRYPT_MODE_CFB) && initialVector != null && initialVector.length != blockSizeIV) {
					return -4207;
				}

			break;
			}

			default : { // AES
				blockSizeIV = 16;

				// AES takes 16, 24 or 32-byte keys. Data must be a multiple of 16 bytes in ECB and
				// CBC.
				if (key.length != 16 && key.length != 24 && key.length != 32) {
					return -4204;
				}

				if (mode != CRYPT_MODE_CFB && mode != CRYPT_MODE_CTR && dataIn.length % blockSizeIV != 0) {
					return -4206;
				}

				if ((mode == CRYPT_MODE_CBC || mode == CRYPT_MODE_CTR || mode == CRYPT_MODE_CFB) && initialVector != null && initialVector.length != blockSizeIV) {
					return -4207;
				}
			}
		} // End of check crypt parameters

		// This runs after the per-algorithm checks, so a CTR call with a wrong-length IV gets
		// -4207 and one with no IV gets -4232.
		if ((mode == CRYPT_MODE_CTR) && (initialVector == null)) {
			return -4232;
		}

		return 0;
	}

	/**
	 * Encryption/Decryption operations.
	 *
	 * @param doEncryption the encryption flag : true for encryption, and false
	 *        for decryption
	 * @param crypt the encryption algorithm
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DES},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_DESEDE},
	 *        {@link UtilitiesSDKConstants#CRYPT_MECHANISM_AES}
	 * @param mode the encryption mode
	 *        e.g. {@link UtilitiesSDKConstants#CRYPT_MODE_ECB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CBC},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_OFB},
	 *        {@link UtilitiesSDKConstants#CRYPT_MODE_CTR}
	 * @param key the key to use
	 * @param initialVector the initial vector. Must be set to null if not required
	 * @param dataIn the data to decrypt
	 * @return the decrypted data
	 * @throws UtilitiesSDKException
	 */
	private static byte[] runBlockCipher(
		boolean doEncryption,
		byte crypt,
		byte mode,
		final byte[] key,
		final byte[] initialVector,
		final byte[] dataIn
	) throws UtilitiesSDKException {
		final BlockCipher blockCipher;
		switch (crypt) {
			case CRYPT_MECHANISM_DES : { // DES
				blockCipher = new DESEngine();
				break;
			}

			case CRYPT_MECHANISM_DESEDE : { // DESede
				blockCipher = new DESedeEngine();
				break;
			}

			default : { // AES
				blockCipher = new AESEngine();
				break;
			}
		}

		final BlockCipher cipher;

		switch (mode) {
			case CRYPT_MODE_CBC : { // CBC
				cipher = new CBCBlockCipher(blockCipher);

				break;
			}

			case CRYPT_MODE_CFB : {
				// The feedback size is the full cipher block in bits: 64 for DES and DESede, 128
				// for AES.
				cipher = new CFBBlockCipher(blockCipher, blockCipher.getBlockSize() * 8);

				break;
			}

			case CRYPT_MODE_CTR : {
				cipher = new SICBlockCipher(blockCipher);

				break;
			}

			default: { // ECB
				cipher = blockCipher;
				break;
			}
		}

		final KeyParameter keyParam = new KeyParameter(key);

		final CipherParameters cipherParameters;

		// ECB never receives an IV, even when the caller passes one.
		if (initialVector != null && mode != CRYPT_MODE_ECB) {
			cipherParameters = new ParametersWithIV(keyParam, initialVector);
		}
		else {
			cipherParameters = keyParam;
		}

		// The output is as long as the input because no padding is added or removed. The
		// validation above keeps block modes on whole blocks.
		final byte[] outputData = new byte[dataIn.length];
		final BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(cipher);
		bufferedBlockCipher.init (doEncryption, cipherParameters);
		final int outlen = bufferedBlockCipher.processBytes (dataIn, 0, dataIn.length, outputData, 0);

		try {
			bufferedBlockCipher.doFinal(outputData, outlen);

			return outputData;
		}
		catch (final Exception e) {
			// Only failures from doFinal are mapped to -4299. Exceptions from init or processBytes
			// are not caught here.
			throw new UtilitiesSDKException (-4299, e);
		}
	}
		
	/* ********************************************* */
	/** {@name} Secure Channel messages computations */
	/* ********************************************* */

	/**
	 * Parse a Secure Channel message into an UtilitiesSDKSecureChannelMessage.
	 *
	 * @param inputValue the Secure Channel message to parse
	 * @return the output secure channel message
	 */
	public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage (final String inputValue) {
		return UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(inputValue);
	}

	/**
	 * Generate a Secure Channel message from an UtilitiesSDKSecureChannelMessage.
	 *
	 * @param inputSecureChannelMessage the input secure channel message
	 * @return the output message
	 */
	public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(final UtilitiesSDKSecureChannelMessage inputSecureChannelMessage) {
		return UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(inputSecureChannelMessage);
	}

	/**
	 * Decrypt an hexadecimal string with the built-in AES key and IV.
	 *
	 * @param encodedDataHex the encrypted data as hexadecimal string
	 * @return the decrypted data as UTF-8 string, or null on failure
	 */
	public static String decryptHexString(String encodedDataHex) {
		String decodedString;
		final byte[] passphraseBytes = new byte[32];
        // The four 8-byte parts are joined in order into a 32-byte key, a length the AES check in
        // validateCryptoParameters accepts.
        System.arraycopy(UtilitiesSDK.keyPart1, 0, passphraseBytes, 0 ,8);
        System.arraycopy(UtilitiesSDK.keyPart2, 0, passphraseBytes, 8, 8);
        System.arraycopy(UtilitiesSDK.keyPart3, 0, passphraseBytes, 16, 8);
        System.arraycopy(UtilitiesSDK.keyPart4, 0, passphraseBytes, 24, 8);

        final byte[] ivBytes = new byte[16];
        // The two 8-byte parts form the 16-byte IV, matching the AES block size required for an
        // IV.
        System.arraycopy(UtilitiesSDK.ivPart1, 0, ivBytes, 0, 8);
        System.arraycopy(UtilitiesSDK.ivPart2, 0, ivBytes, 8, 8);

        // Decrypt the data with AES.
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt((byte) 3, (byte) 4, passphraseBytes, ivBytes, hexaToBytes(encodedDataHex));
        // A null input ends here as well: hexaToBytes(null) returns null, which decrypt rejects
        // with a nonzero code.
        if(response.getReturnCode() != 0) {
            return  null;
        }

        // Create our string object.
        try {
            // Every Java platform must support UTF-8, so the catch below only satisfies the
            // checked exception. Byte sequences that are not valid UTF-8 are replaced rather than
            // rejected.
            decodedString = new String(response.getOutputData(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            return null;
        }

		return decodedString;
	}

	/**
	 * All tables and the data go straight to WhiteBoxCipher.encryptBlock; nothing is checked at
	 * this level.
	 */
	public static UtilitiesSDKCryptoResponse encryptAESBlock(
            final MzdMatrix initial_encoding,
            final byte[][][][] typeIA_input_sbox,
            final byte[][][][] typeIAs,
            final byte[][][][][] typeIV_IAs,
            final byte[][][][][] typeIIs,
            final byte[][][][][][] typeIV_IIs,
            final byte[][][][][] typeIIIs,
            final byte[][][][][][] typeIV_IIIs,
            final byte[][][][] typeIBs,
            final byte[][][][][] typeIV_IBs,
            final MzdMatrix final_decoding,
            final byte[][][][] typeIB_output_sbox_inv,
			final byte[] dataIn
	) {
		return WhiteBoxCipher.encryptBlock(
				initial_encoding,
				typeIA_input_sbox,
				typeIAs,
				typeIV_IAs,
				typeIIs,
				typeIV_IIs,
				typeIIIs,
				typeIV_IIIs,
				typeIBs,
				typeIV_IBs,
				final_decoding,
				typeIB_output_sbox_inv,
				dataIn
		);
	}

	/**
	 * Passes mechanism and mode through to WhiteBoxAes.whiteBoxEncryptCtr unchanged; this method
	 * checks none of them.
	 */
	public static UtilitiesSDKCryptoResponse encrypt(
			final byte mechanism,
			final byte mode,
			final MzdMatrix initial_encoding,
			final byte[][][][] typeIA_input_sbox,
			final byte[][][][] typeIAs,
			final byte[][][][][] typeIV_IAs,
			final byte[][][][][] typeIIs,
			final byte[][][][][][] typeIV_IIs,
			final byte[][][][][] typeIIIs,
			final byte[][][][][][] typeIV_IIIs,
			final byte[][][][] typeIBs,
			final byte[][][][][] typeIV_IBs,
			final MzdMatrix final_decoding,
			final byte[][][][] typeIB_output_sbox_inv,
			final byte[] initialVector,
			final byte[] dataIn
	) {
		return WhiteBoxAes.whiteBoxEncryptCtr(
				mechanism,
				mode,
				initial_encoding,
				typeIA_input_sbox,
				typeIAs,
				typeIV_IAs,
				typeIIs,
				typeIV_IIs,
				typeIIIs,
				typeIV_IIIs,
				typeIBs,
				typeIV_IBs,
				final_decoding,
				typeIB_output_sbox_inv,
				initialVector,
				dataIn
		);
	}

	/**
	 * Makes the same call with the same arguments as the encrypt overload above, so both give
	 * identical output for identical input.
	 */
	public static UtilitiesSDKCryptoResponse decrypt(
			final byte mechanism,
			final byte mode,
			final MzdMatrix initial_encoding,
			final byte[][][][] typeIA_input_sbox,
			final byte[][][][] typeIAs,
			final byte[][][][][] typeIV_IAs,
			final byte[][][][][] typeIIs,
			final byte[][][][][][] typeIV_IIs,
			final byte[][][][][] typeIIIs,
			final byte[][][][][][] typeIV_IIIs,
			final byte[][][][] typeIBs,
			final byte[][][][][] typeIV_IBs,
			final MzdMatrix final_decoding,
			final byte[][][][] typeIB_output_sbox_inv,
			final byte[] initialVector,
			final byte[] dataIn
	) {
		return WhiteBoxAes.whiteBoxEncryptCtr(
				mechanism,
				mode,
				initial_encoding,
				typeIA_input_sbox,
				typeIAs,
				typeIV_IAs,
				typeIIs,
				typeIV_IIs,
				typeIIIs,
				typeIV_IIIs,
				typeIBs,
				typeIV_IBs,
				final_decoding,
				typeIB_output_sbox_inv,
				initialVector,
				dataIn
		);
	}

	/*
	 * Encryption in AES-CTR mode using a caller-supplied IV and the master key.
	 */
	public static UtilitiesSDKCryptoResponse encryptAESCTRWithMasterKey(final byte[] initialVector, final byte[] dataIn) {
		return WhiteBoxCipher.applyAESCTRWithMasterKey(initialVector, dataIn);
	}

	/*
	 * Decryption in AES-CTR mode using a caller-supplied IV and the master key.
	 */
	public static UtilitiesSDKCryptoResponse decryptAESCTRWithMasterKey(final byte[] initialVector, final byte[] dataIn) {
		// Makes the same call as encryptAESCTRWithMasterKey, so encryption and decryption here are
		// the same operation.
		return WhiteBoxCipher.applyAESCTRWithMasterKey(initialVector, dataIn);
	}

	// Returns an array of random bytes with given size.
	public static UtilitiesSDKCryptoResponse generateRandomByteArray(int size) {
		// Zero and negative sizes return -4209, the same code deriveKey uses for a zero output
		// length.
		if(size <= 0) {
			return new UtilitiesSDKCryptoResponse(-4209);
		}

		final byte[] result = new byte[size];

		// A new SecureRandom is created on every call, and it seeds itself.
		SecureRandom random = new SecureRandom();

		random.nextBytes(result);

		return new UtilitiesSDKCryptoResponse(0, result);
	}

	/**
	 * Hidden-string decoder: returns its argument unchanged.
	 */
	public static String decodeHiddenString(final String value) {
		// The value comes back unchanged, null included.
		return value;
	}

	/**
	 * Hidden-string decoder: returns its argument unchanged.
	 */
	public static String decodeString(final String value) {
		// The value comes back unchanged, null included.
		return value;
	}

}
