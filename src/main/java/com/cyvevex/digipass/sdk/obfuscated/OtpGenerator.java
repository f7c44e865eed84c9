/*
 * Produces one-time codes and derivation codes from a token's stored and dynamic vectors. Both
 * public entry points first call prepareContext. It loads the account, checks the application,
 * decrypts that application's 16-byte working key into the account state, and validates or hashes
 * the inputs. They then call buildResponse, which builds a time, counter and score block
 * (getCipherBlock), appends the encoded inputs (getDataString), MACs them with DES, AES or
 * HMAC-SHA1 (applyCipher), turns the MAC into digits (formatDigits), and splits, checksums and
 * check-digits the result. The account's key arrays, the format's event counter and even its
 * option flags are changed during a call, and the response carries the dynamic vector
 * re-serialized from that state before wipeSecrets clears the keys. getCipherBlock must run before
 * getDataString, because the counter it advances is the one the alphanumeric input header writes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.AccountLoader;
import com.cyvevex.digipass.sdk.models.CodeFormat;
import com.cyvevex.digipass.sdk.models.CodeOptions;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import com.cyvevex.digipass.sdk.DigipassSDKReturnCodes;

/**
 * Holds only static members; constant names such as LENGTH_ENCRYPTION_KEY, SCORE_MIN, HASH_SHA_256
 * and the cipher identifiers come from the implemented interfaces.
 */
public final class OtpGenerator implements DigipassSDKConstants, DigipassModel {

	/**
	 * Result of prepareContext. A non-zero return code means the request was rejected, and only
	 * account and attemptsLeft matter; a zero code means codes holds the inputs ready for
	 * buildResponse. Every context built here carries the loaded account, so callers can serialize
	 * and wipe it on any path.
	 */
	public static final class GenerationContext extends DigipassResponse {
		DigipassActivator account;
		/**
		 * Either null (no inputs), the challenge alone, the caller's data fields, or a single
		 * 16-character hex digest when enhanced security or a server public key is used.
		 */
		String[] codes;
		/**
		 * Set from the password check only; every other outcome uses 0.
		 */
		int attemptsLeft;

		public GenerationContext(int returnCode, DigipassActivator account, String[] codes, int attemptsLeft) {
			super(returnCode);
			this.account = account;
			this.codes = codes;
			this.attemptsLeft = attemptsLeft;
		}
	}

	/**
	 * Pairs the left and right halves of a split code, as built by splitResult and splitByFormat,
	 * and groups the static byte, hex and digit helpers used by the generator.
	 */
	public static final class CodecUtils {

		/**
		 * The left half becomes the response code after the checksum and check digit; the right
		 * half is passed through as the second response string.
		 */
		String left;
		String right;

		/**
		 * Creates a new instance of CodecUtils.
		 */
		public CodecUtils(String left, String right) {
			this.left = left;
			this.right = right;
		}

		/**
		 * Converts a hexadecimal character to a the corresponding nibble.
		 * 
		 * @param character
		 *            the character to convert.
		 * @return the nibble, -1 if the character is invalid.
		 */
		public static byte hexNibbleValue(byte character) {
			// -1 marks any character outside 0-9, a-f and A-F; e.g. 'c' gives 12 and 'G' gives -1.
			byte nibble = -1;
			if ((character >= 48) && (character <= 57)) {
				nibble = (byte) (character - 48);
			} else if ((character >= 97) && (character <= 102)) {
				nibble = (byte) ((character - 97) + 10);
			} else if ((character >= 65) && (character <= 70)) {
				nibble = (byte) ((character - 65) + 10);
			}
			return nibble;
		}

		/**
		 * Re-encodes a decimal string, ten digits at a time from the right, as zero-padded hexadecimal text.
		 */
		public static String packDigits(String digits) {
			StringBuffer data = new StringBuffer();
			// Full ten-digit chunks are cut from the right end; e.g. 23 digits give chunks at
			// characters 13–22 and 3–12, leaving 3 leading digits for the step after the loop.
			for (int indexFactor = 0; indexFactor < (digits.length() / 10); indexFactor++) {
				int startIndex = digits.length() - (10 * (indexFactor + 1));
				int endIndex = startIndex + 10;
				// Long.parseLong reads ten decimal digits, so any non-digit character throws
				// NumberFormatException.
				String encodedText = longToBase36(Long.parseLong(digits.substring(startIndex, endIndex)));
				int loopCounter = 0;
				// The zeros go in at the front and the chunk's text right after them, so each
				// padded group lands in front of the groups from chunks further right.
				while (loopCounter < (8 - encodedText.length())) {
					data.insert(0, '0');
					loopCounter++;
				}
				data.insert(loopCounter, encodedText);
			}
			// Leading digits that do not fill a chunk are converted without padding and placed
			// first.
			int startIndex = digits.length() % 10;
			if (startIndex != 0) {
				data.insert(0, longToBase36(Long.parseLong(digits.substring(0, startIndex))));
			}
			return data.toString();
		}

		/**
		 * Converts an array of bytes to a long value.
		 * 
		 * @param value
		 *            the array of bytes to convert.
		 * @return the resulting long value.
		 */
		public static long bytesToLong(byte[] value) {
			if (value == null) {
				// Null and wrong-length input are both rejected, because exactly four bytes are
				// read.
				throw new IllegalArgumentException(
						UtilitiesSDK.decodeString("2FAF3C70775D2D5E8042DCF01FF07968CCD82B2585AD8BD0D5F8"));
			}
			if (value.length != 4) {
				throw new IllegalArgumentException(
						UtilitiesSDK.decodeString("2FAF3C70775D2D5E8042DCF00FF86D6383C17E3494AD87C099A0"));
			}
			// Reads the bytes as an unsigned big-endian 32-bit value; e.g. {0x00, 0x01, 0x00,
			// 0xFF} gives 65791, and the masking keeps a byte such as 0xFF from turning negative.
			long longValue = ((long) (value[0] & 0xFF) << 24) + ((long) (value[1] & 0xFF) << 16)
					+ ((long) (value[2] & 0xFF) << 8) + (value[3] & 0xFF);
			return longValue;
		}

		/**
		 * Converts an integer value to a array of bytes.
		 * 
		 * @param value
		 *            the integer to convert.
		 * @return the resulting array of bytes.
		 */
		public static byte[] longToBytes(long value) {
			// Keeps only the low 32 bits, big-endian; e.g. 0x100000005 gives {0, 0, 0, 5}.
			// getCipherBlock and writeAlphaData rely on this for the event counter.
			byte[] byteValue = new byte[4];
			byteValue[0] = (byte) (value >> 24);
			byteValue[1] = (byte) (value >> 16);
			byteValue[2] = (byte) (value >> 8);
			byteValue[3] = (byte) value;
			return byteValue;
		}

		/**
		 * Converts a long value to a hexadecimal text.
		 */
		private static String longToBase36(long value) {
			long mask = 0xF; // 00001111
			int bitShift = 4; // base=16 2^4
			char[] buff = new char[64];
			int charPos = 64;
			char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
					'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

			do {
				// Each round emits the lowest four bits as a digit, so only the first sixteen
				// table entries are reachable; e.g. 300 gives "12C". The unsigned shift lets
				// negative values end after sixteen digits.
				buff[--charPos] = digits[(int) (value & mask)];
				value >>>= bitShift;
			} while (value != 0);
			// Digits were filled from the end of buff, so the text runs from charPos to the end.
			return new String(buff, charPos, (64 - charPos));
		}

		/**
		 * Copy array of bytes;
		 */
		public static byte[] copyBytes(byte[] bytesArray) {

			// A null array gives null rather than an exception.
			if (bytesArray == null) {
				return null;
			}

			int arraylength = bytesArray.length;
			byte[] newBytesArray = new byte[arraylength];
			System.arraycopy(bytesArray, 0, newBytesArray, 0, arraylength);
			return newBytesArray;
		}

		/**
		 * Check if value have all the bits of the flags
		 */
		public static boolean hasFlags(long value, long flags) {
			// True only when every bit of flags is set in value; e.g. value 0b1011 with flags
			// 0b0011 gives true, and with flags 0b0110 gives false. Flags 0 always gives true.
			if ((value & flags) == flags) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Get sub data for byte array
		 */
		public static byte[] subBytes(byte[] bytesArray, int startIndex, int length) {
			// A start equal to the array length is rejected even for length 0, so an empty slice
			// at the end of an array is not allowed.
			if (bytesArray == null || startIndex < 0 || startIndex >= bytesArray.length || length < 0
					|| startIndex + length > bytesArray.length) {
				throw new IllegalArgumentException(UtilitiesSDK.decodeString("24B83E746814280C8242D7B111F46363D1DF"));
			}
			byte[] subBytes = new byte[length];
			System.arraycopy(bytesArray, startIndex, subBytes, 0, length);
			return subBytes;
		}

	}

	/**
	 * Holds the enciphered block and the clear text digit computed during the encipher step.
	 */
	public static final class DataBlock {
		/**
		 * The 16-byte block produced by getCipherBlock, later MACed in place by buildResponse.
		 */
		byte[] data;
		/**
		 * For the time-based variant this is the block's last byte. Otherwise it is timeBase % 10,
		 * or 0 when no time window is used.
		 */
		byte checkDigit;

		public DataBlock(byte[] data, byte checkDigit) {
			this.data = data;
			this.checkDigit = checkDigit;
		}
	}

	/**
	 * Substitution table used only by permute, indexed by a whole byte value 0..255.
	 */
	private static final int[] permutationTable = { 0x92, 0x82, 0x55, 0x23, 0x90, 0x71, 0x22, 0x63, 0x37, 0x25, 0xfe,
			0xff, 0xfa, 0xfb, 0xfc, 0xfd, 0x59, 0x53, 0x06, 0x44, 0x79, 0x75, 0x88, 0x13, 0x64, 0x36, 0xef, 0xea, 0xeb,
			0xec, 0xed, 0xee, 0x34, 0x46, 0x35, 0x21, 0x57, 0x27, 0x20, 0x65, 0x77, 0x03, 0xda, 0xdb, 0xdc, 0xdd, 0xde,
			0xdf, 0x10, 0x78, 0x81, 0x49, 0x84, 0x01, 0x32, 0x96, 0x11, 0x02, 0xcb, 0xcc, 0xcd, 0xce, 0xcf, 0xca, 0x04,
			0x24, 0x00, 0x54, 0x45, 0x72, 0x87, 0x09, 0x73, 0x83, 0xbc, 0xbd, 0xbe, 0xbf, 0xba, 0xbb, 0x76, 0x98, 0x12,
			0x42, 0x38, 0x33, 0x94, 0x05, 0x91, 0x86, 0xad, 0xae, 0xaf, 0xaa, 0xab, 0xac, 0x28, 0x39, 0x68, 0x47, 0x15,
			0x56, 0x60, 0x17, 0x99, 0x07, 0x9e, 0x9f, 0x9a, 0x9b, 0x9c, 0x9d, 0x26, 0x18, 0x50, 0x74, 0x93, 0x89, 0x70,
			0x61, 0x31, 0x58, 0x8f, 0x8a, 0x8b, 0x8c, 0x8d, 0x8e, 0x16, 0x69, 0x30, 0x08, 0x43, 0x85, 0x67, 0x62, 0x95,
			0x48, 0x7a, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f, 0x52, 0x66, 0x14, 0x29, 0x19, 0x97, 0x51, 0x40, 0x80, 0x41, 0x6b,
			0x6c, 0x6d, 0x6e, 0x6f, 0x6a, 0xe5, 0xf4, 0xa3, 0xb2, 0xc1, 0xd0, 0xe9, 0xf8, 0xa7, 0xb6, 0x5c, 0x5d, 0x5e,
			0x5f, 0x5a, 0x5b, 0xf5, 0xa4, 0xb3, 0xc2, 0xd1, 0xe0, 0xf9, 0xa8, 0xb7, 0xc6, 0x4d, 0x4e, 0x4f, 0x4a, 0x4b,
			0x4c, 0xa5, 0xb4, 0xc3, 0xd2, 0xe1, 0xf0, 0xa9, 0xb8, 0xc7, 0xd6, 0x3e, 0x3f, 0x3a, 0x3b, 0x3c, 0x3d, 0xb5,
			0xc4, 0xd3, 0xe2, 0xf1, 0xa0, 0xb9, 0xc8, 0xd7, 0xe6, 0x2f, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0xc5, 0xd4, 0xe3,
			0xf2, 0xa1, 0xb0, 0xc9, 0xd8, 0xe7, 0xf6, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0xd5, 0xe4, 0xf3, 0xa2, 0xb1,
			0xc0, 0xd9, 0xe8, 0xf7, 0xa6, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x0a };

	/**
	 * Generates One-Time-Passwords (OTPs) using the supplied Device Code.
	 * 
	 * @param staticVector
	 *            the static vector (stored data) of the DIGIPASS.
	 * @param dynamicVector
	 *            the dynamic vector (account data) of the DIGIPASS.
	 * @param clientServerTimeShift
	 *            the time offset, in seconds, added to the current time.
	 * @param cryptoApplicationIndex
	 *            the index of the crypto application to generate OTPs from.
	 * @param password
	 *            the password (Device Code) used to protect the DIGIPASS.
	 * @param activationKey
	 *            the 16-byte Activation Key.
	 * @param fromActivationKey
	 *            a flag to indicates authentication code will be generate using activation key instead of password.
	 * @param challenge
	 *            the challenge to be checked (if the DIGIPASS or the application specifies it).
	 * @param useChallenge
	 *            a flag indicating whether to check the challenge.
	 * @param dataFields
	 *            the data fields to be checked (if the DIGIPASS or the application specifies it).
	 * @param useInputs
	 *            a flag indicating whether to check the data fields.
	 * @param platformFingerprint
	 *            the platform fingerprint used to generate the code.
	 * @param serverPublicKey
	 *            the server public key, hashed together with the first input (if given).
	 * @param enhancedSecurity
	 *            a flag indicating whether enhanced security is used, in which case the inputs are hashed into a
	 *            single event value.
	 * @param score
	 *            the score, used to generate the checksum code for the authentication code.
	 * @param useScore
	 *            a flag indicating whether the score is used (the application must support the checksum feature).
	 * @return an object containing the One-Time-Password(s) and digipass information.
	 */
	public static GenerationResponse generate(byte[] staticVector, byte[] dynamicVector, long clientServerTimeShift,
			int cryptoApplicationIndex, final String password, byte[] activationKey, boolean fromActivationKey,
			String challenge, boolean useChallenge, String[] dataFields, boolean useInputs,
			final String platformFingerprint, final String serverPublicKey, boolean enhancedSecurity, byte score,
			final boolean useScore) {
		// prepareContext performs loading, key unlocking and every input check before any code is
		// computed.
		try {
			GenerationContext context = prepareContext(staticVector, dynamicVector, cryptoApplicationIndex, password,
					activationKey, fromActivationKey, challenge, useChallenge, dataFields, useInputs, serverPublicKey,
					enhancedSecurity, platformFingerprint, score, useScore);
			// A rejected request still returns the account status, the re-serialized dynamic
			// vector and the attemptsLeft value from the password check.
			if (context.getReturnCode() != 0) {
				GenerationResponse response = new GenerationResponse(context.getReturnCode(),
						context.account.stateData.status, AccountLoader.toDynamicVector(context.account), context.attemptsLeft,
						null, null);
				// Wiping happens after the response is built, because toDynamicVector reads the
				// account state.
				context.account.wipeSecrets();
				return response;
			}
			// useDerivation is false here; generateDerivationCode is the only caller that passes
			// true.
			GenerationResponse response = buildResponse(context.account, cryptoApplicationIndex, context.codes,
					platformFingerprint, clientServerTimeShift, false, score);
			context.account.wipeSecrets();
			return response;
		} catch (DigipassException e) {
			// Library errors carry their own code. Any other exception, such as an index or parse
			// error during formatting, becomes UNKNOWN_ERROR with the cause attached.
			return new GenerationResponse(e.getErrorCode());
		} catch (Exception e) {
			return new GenerationResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
		}
	}

	/**
	 * Loads and authorizes the account, decrypts the selected application's OTP key into the
	 * account state, and checks or condenses the inputs into the codes that buildResponse
	 * consumes. On any failure the returned context has a non-zero code and null codes. The score
	 * checks run after the input block, on every path that reaches the key decryption.
	 */
	private static GenerationContext prepareContext(byte[] storedData, byte[] accountData, int applicationCode,
			String password, byte[] activationKey, boolean fromActivationKey, String challenge, boolean useChallenge,
			String[] codes, boolean useInputs, String serverPublicKey, boolean enhancedSecurity,
			String platformFingerprint, byte score, boolean useScore) {
		DigipassActivator account;
		// With an activation key, the account is loaded using that key and must be activated
		// before OtpEngine.advanceSession is applied. With a password, only the vectors are loaded
		// here and the password is checked further down.
		if (fromActivationKey) {
			account = AccountLoader.load(storedData, accountData, activationKey);
			if (!account.isActivated()) {
				return new GenerationContext(DigipassSDKReturnCodes.STATUS_INVALID, account, null, 0);
			}
			OtpEngine.advanceSession(account, null, null, activationKey, null);
		} else {
			account = AccountLoader.loadFromVectors(storedData, accountData);
			if (!account.isActivated()) {
				return new GenerationContext(DigipassSDKReturnCodes.STATUS_INVALID, account, null, 0);
			}
		}
		// Application code 100 is accepted regardless of applicationCount. Other codes must lie in
		// 1..applicationCount, so 0 or applicationCount + 1 are rejected.
		if ((applicationCode != 100) && ((applicationCode <= 0) || (applicationCode > account.applicationCount))) {
			return new GenerationContext(DigipassSDKReturnCodes.CRYPTO_APPLICATION_INDEX_INVALID, account, null, 0);
		}
		CodeFormat format = account.getApplicationByCode(applicationCode);
		if (!format.enabled) {
			return new GenerationContext(DigipassSDKReturnCodes.APPLICATION_DISABLED, account, null, 0);
		}
		// A fingerprint is required whenever the token requires a PIN, and this is checked before
		// the password.
		if (account.digipassParams.requiresPin && UtilitiesSDK.isNullOrEmpty(platformFingerprint)) {
			return new GenerationContext(DigipassSDKReturnCodes.PLATFORM_FINGERPRINT_NOT_DEFINED, account, null, 0);
		}
		byte[] secret;
		if (!fromActivationKey) {
			// A wrong password returns the check's code and its remaining attempts; a correct one
			// yields the key that protects the stored OTP keys.
			ValidationResponse response = OtpEngine.verifyResponse(password, account, platformFingerprint);
			if (response.getReturnCode() != 0) {
				return new GenerationContext(response.getReturnCode(), account, null, response.getAttemptLeft());
			}
			secret = response.getEncryptionKey();
		} else {
			// The first LENGTH_ENCRYPTION_KEY bytes of the activation key serve directly as that
			// key, so activationKey must be at least that long.
			secret = new byte[LENGTH_ENCRYPTION_KEY];
			System.arraycopy(activationKey, 0, secret, 0, LENGTH_ENCRYPTION_KEY);
		}
		// There are three key slots: the dpPlus pair when format.dpPlus is set, keyBuffer3 and
		// keyMaterial3 for application index 100, and the standard pair otherwise. applyCipher
		// picks its key by the same rule, so the two must change together.
		byte[] keyBuffer = account.stateData.auxiliaryKeys;
		byte[] keyMaterial = account.stateData.encryptedOtpKeys;
		if (format.dpPlus) {
			keyBuffer = account.stateData.auxiliaryDpPlusKeys;
			keyMaterial = account.stateData.encryptedDpPlusOtpKeys;
		} else if (format.index == 100) {
			keyBuffer = account.stateData.keyBuffer3;
			keyMaterial = account.stateData.keyMaterial3;
		}
		// AES-CBC decryption of the stored material. Only its first 16 bytes are copied into the
		// account's key buffer, which applyCipher later uses as the working key.
		byte[] tmpKeyBuffer = UtilitiesSDK.decrypt(CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, secret, null, keyMaterial).getOutputData();
		System.arraycopy(tmpKeyBuffer, 0, keyBuffer, 0, 16);
		// The temporary plaintext and the unlocking secret are cleared once the key sits in the
		// account state.
		UtilitiesSDK.resetBytesArray(tmpKeyBuffer);
		UtilitiesSDK.resetBytesArray(secret);
		GenerationContext context;
		// input errors are only reported once the useScore and score checks below have passed
		validation: {
			String[] tmpCodes = null;
			// Input modes 2 and 3 require some input and report CHALLENGE_NULL or DATA_FIELD_NULL
			// when neither flag is set. A flag that is set with a null value is caught below.
			if ((format.inputMode == 2) && (!useChallenge) && (!useInputs)) {
				context = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_NULL, account, null, 0);
				break validation;
			} else if ((format.inputMode == 3) && (!useChallenge) && (!useInputs)) {
				context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELD_NULL, account, null, 0);
				break validation;
			}
			if (useChallenge) {
				if (challenge == null) {
					context = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_NULL, account, null, 0);
					break validation;
				}
				// The challenge uses the first field's length range; e.g. with minLengths[0] 4 and
				// maxLengths[0] 8, both "123" and "123456789" fail.
				if ((challenge.length() < format.minLengths[0]) || (challenge.length() > format.maxLengths[0])) {
					context = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_INCORRECT_LENGTH, account, null, 0);
					break validation;
				}
				if (!isValidCharset(format, challenge)) {
					context = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_CHARACTER_INVALID, account, null, 0);
					break validation;
				}
				// The challenge becomes the only code unless the data-field branch or the server
				// key below replaces tmpCodes.
				tmpCodes = new String[] { challenge };
			}
			if (useInputs) {
				if (codes == null) {
					context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELDS_ARRAY_NULL, account, null, 0);
					break validation;
				}
				// More fields than the format defines are rejected before any field is examined.
				if (codes.length > format.fieldCount) {
					context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELDS_NUMBER_INVALID, account, null, 0);
					break validation;
				}
				// Enhanced security replaces the per-field lengths with one fixed maximum and
				// allows a wider character set. It then replaces all inputs, including any
				// challenge set above, by one digest of their concatenation.
				if (enhancedSecurity) {
					String tmpEvent = null;
					int eventLength = 0;
					GenerationContext eventContext = null;
					// The first null, too long or invalid field stops the scan and becomes the
					// error.
					for (int i = 0; i < codes.length; i++) {
						String code = codes[i];
						if (code == null) {
							eventContext = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELD_NULL, account, null, 0);
							break;
						}
						if (code.length() > LENGTH_DATA_FIELD_MAX_ENHANCED_SECURITY) {
							eventContext = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELD_INCORRECT_LENGTH, account, null, 0);
							break;
						}
						boolean valid = true;
						for (int j = 0; j < code.length(); j++) {
							char c = code.charAt(j);
							// Allowed characters are space, '%' through '?', 'A' through 'Z', '_'
							// and 'a' through 'z'; e.g. '@', '!' and '[' are rejected.
							if ((c < 32) || ((c > 32) && (c < 37)) || ((c > 63) && (c < 65)) || ((c > 90) && (c < 95))
									|| ((c > 95) && (c < 97)) || (c > 122)) {
								valid = false;
								break;
							}
						}
						if (!valid) {
							eventContext = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_CHARACTER_INVALID, account, null, 0);
							break;
						}
						eventLength += code.length();
					}
					if (eventContext != null) {
						if (eventContext.getReturnCode() != 0) {
							context = eventContext;
							break validation;
						}
					} else {
						// When every field is empty, no digest is made and codes becomes null, so
						// the block is built with no input.
						if (eventLength != 0) {
							StringBuffer buffer = new StringBuffer();
							for (int i = 0; i < codes.length; i++) {
								buffer.append(codes[i]);
							}
							// e.g. fields "AB" and "12" are hashed as "AB12".
							tmpEvent = digestToCode(buffer.toString());
						}
						eventContext = new GenerationContext(0, account,
								tmpEvent == null ? null : new String[] { tmpEvent }, 0);
					}
					tmpCodes = eventContext.codes;
				} else {
					boolean foundLast = false;
					// Walks every field the format defines, not only the supplied ones, so missing
					// required fields at the end are caught too.
					for (int i = 0; i < format.fieldCount; i++) {
						if (i < codes.length) {
							String code = codes[i];
							if (code == null) {
								context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELD_NULL, account, null, 0);
								break validation;
							}
							// Each field has its own length range, taken from minLengths[i] and
							// maxLengths[i].
							if ((code.length() < format.minLengths[i]) || (code.length() > format.maxLengths[i])) {
								context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELD_INCORRECT_LENGTH, account, null, 0);
								break validation;
							}
							if (!isValidCharset(format, code)) {
								context = new GenerationContext(DigipassSDKReturnCodes.CHALLENGE_CHARACTER_INVALID, account, null, 0);
								break validation;
							}
							// Once an empty field is seen, a later non-empty one is rejected; e.g.
							// {"12", "", "34"} fails while {"12", "34", ""} passes.
							if (foundLast && !UtilitiesSDK.isNullOrEmpty(code)) {
								context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELDS_NOT_CONTIGUOUS, account, null, 0);
								break validation;
							}
							foundLast = UtilitiesSDK.isNullOrEmpty(code);
						} else if (format.minLengths[i] > 0) {
							context = new GenerationContext(DigipassSDKReturnCodes.DATA_FIELDS_NUMBER_INVALID, account, null, 0);
							break validation;
						}
					}
					// The caller's array replaces any challenge. Empty fields are kept here and
					// skipped later by writeDataBlocks.
					tmpCodes = codes;
				}
			}
			if (serverPublicKey != null) {
				GenerationContext prefixContext;
				// An over-long key is an error even when the inputs were valid.
				if (serverPublicKey.length() > LENGTH_SERVER_PUBLIC_KEY_MAX) {
					prefixContext = new GenerationContext(DigipassSDKReturnCodes.SERVER_PUBLIC_KEY_INCORRECT_LENGTH, account, null, 0);
				} else {
					StringBuffer buffer = new StringBuffer();
					// The serverPublicKey is upper-cased and hashed together with the first code only.
					// Its digest replaces all codes.
					buffer.append(serverPublicKey.toUpperCase());
					if ((tmpCodes != null) && (tmpCodes.length != 0)) {
						buffer.append(tmpCodes[0]);
					}
					String[] result = new String[1];
					result[0] = digestToCode(buffer.toString());
					prefixContext = new GenerationContext(0, account, result, 0);
				}
				if (prefixContext.getReturnCode() != 0) {
					context = prefixContext;
					break validation;
				}
				tmpCodes = prefixContext.codes;
			}
			// Reached only when all input checks passed; codes may still be null when no input was
			// used.
			context = new GenerationContext(0, account, tmpCodes, 0);
		}
		if (useScore && !format.options.hasChecksum) {
			return new GenerationContext(DigipassSDKReturnCodes.CLIENT_SCORE_DISABLED, account, null, 0);
		}
		// The score must be SCORE_MIN..SCORE_MAX (0..7).
		if (score < SCORE_MIN || score > SCORE_MAX) {
			return new GenerationContext(DigipassSDKReturnCodes.SCORE_INVALID, account, null, 0);
		}
		return context;
	}

	/**
	 * Checks a challenge or field against the format's alphabet; an empty string passes.
	 * Alphanumeric formats check the text as given: type 1 allows digits and letters of either
	 * case, and other types allow digits only. Other formats upper-case the text first. Padded
	 * formats and types 1 and 2 then allow '%' through '?', 'A' through 'Z' and '_'. The rest
	 * allow only 0-9 and A-F, so "1a2f" passes after upper-casing.
	 */
	private static boolean isValidCharset(CodeFormat format, String code) {
		CodeOptions options = format.options;
		String charCheck = options.alphanumeric ? code : code.toUpperCase();
		for (int j = 0; j < charCheck.length(); j++) {
			char charLetter = charCheck.charAt(j);
			if (options.alphanumeric) {
				if (options.type == 1) {
					if (((charLetter < 48) || (charLetter > 57)) && ((charLetter < 65) || (charLetter > 90))
							&& ((charLetter < 97) || (charLetter > 122))) {
						return false;
					}
				} else if ((charLetter < 48) || (charLetter > 57)) {
					return false;
				}
			} else if (options.usesPadding || (options.type == 1) || (options.type == 2)) {
				if (((charLetter < 37) || (charLetter > 63)) && ((charLetter < 65) || (charLetter > 90))
						&& (charLetter != 95)) {
					return false;
				}
			} else if (((charLetter < 48) || (charLetter > 57)) && ((charLetter < 65) || (charLetter > 70))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hashes the text with SHA-256, folds the 32 bytes into 8 by XOR, and returns the first 16 hex
	 * characters. The first fold XORs bytes 16–31 into 0–15 and the second XORs bytes 8–15 into
	 * 0–7, so every hash byte affects the result. getBytes uses the platform default charset.
	 */
	private static String digestToCode(final String event) {
		byte[] event256 = UtilitiesSDK.hash(HASH_SHA_256, event.getBytes()).getOutputData();
		xorBytes(event256, event256, 16, 16);
		xorBytes(event256, event256, 8, 8);
		return UtilitiesSDK.bytesToHexa(event256).substring(0, 16);
	}

	/**
	 * The first array is changed: source[i] ^= target[targetOffset + i] for each i below length.
	 * Passing the same array twice folds its upper part onto its start.
	 */
	private static void xorBytes(final byte[] source, final byte[] target, final int targetOffset, final int length) {
		for (int i = 0; i < length; i++) {
			source[i] ^= target[i + targetOffset];
		}
	}

	/**
	 * Turns the validated codes into the final code, in a fixed order. For some applications the
	 * account key is first re-derived. getCipherBlock then builds the time, counter and score
	 * block, getDataString encodes the inputs against it, and applyCipher MACs them in place.
	 * Finally the MAC becomes digits, which are stamped with signature digits, split, checksummed
	 * and given a check digit.
	 */
	private static GenerationResponse buildResponse(DigipassActivator account, int applicationCode, String[] codes,
			String platformFingerprint, long clientServerTimeShift, boolean useDerivation, byte score) {
		CodeFormat format = account.getApplicationByCode(applicationCode);
		boolean hasWideMax = false;
		CodeOptions options = format.options;
		// For unpadded formats that XOR the high half, a field longer than 8 characters changes
		// the format's options in place. Types 0 and 3 then also XOR the low half and chain. Types
		// 1 and 2 that already XOR the low half switch to padding, with pad nibbles 13 and a
		// one-byte separator. These changes remain on format.options after the call.
		if ((!options.usesPadding) && options.xorHigh) {
			for (int i = 0; i < format.fieldCount; i++) {
				if (format.maxLengths[i] > 8) {
					hasWideMax = true;
					break;
				}
			}
			if (hasWideMax) {
				if (((options.type == 0) || (options.type == 3)) && (!options.xorLow)) {
					options.xorLow = true;
					options.chained = true;
				}
				if (((options.type == 1) || (options.type == 2)) && options.xorLow) {
					options.usesPadding = true;
					options.padCount = 1;
					options.chained = true;
					options.padLow = 13;
					options.padHigh = 13;
				}
			}
		}
		// Skipped for dpPlus formats and for application indexes 1 and 100.
		if (!format.dpPlus && (format.index != 1) && (format.index != 100)) {
			// auxiliaryKeys is replaced by a value derived from itself before ciphering. With a PIN,
			// it is masked with the first 10 data characters plus the two-digit counter byte, for
			// example "07".
			if (account.digipassParams.derivable || account.digipassParams.requiresPin) {
				byte[] keyHash;
				// Without a PIN, the new key is the first 16 bytes of SHA-256 over the current
				// key, the first 10 bytes of the serial number and the first 12 bytes of the
				// application name. Both strings must be at least that long, or the write throws.
				if (!account.digipassParams.requiresPin) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(account.stateData.auxiliaryKeys, 0, 16);
					data.write(account.digipassParams.serialNumber.getBytes(), 0, 10);
					data.write(format.name.getBytes(), 0, 12);
					byte[] stream = data.toByteArray();
					keyHash = UtilitiesSDK.hash(HASH_SHA_256, stream).getOutputData();
					data.reset();
					UtilitiesSDK.resetBytesArray(stream);
				} else {
					StringBuffer data = new StringBuffer();
					data.append(format.name.substring(0, 10));
					int _counterByte = account.stateData.counterByte;
					if (_counterByte < 10) {
						data.append('0');
					}
					data.append(_counterByte);
					byte[] stream = data.toString().getBytes();
					// The PIN path instead enciphers the name-and-counter text under the current
					// key; the application name must have at least 10 characters.
					keyHash = SecureChannelCrypto.encryptBlock(account.stateData.auxiliaryKeys, stream);
				}
				// Only the first 16 bytes of the derived value overwrite the key; the rest is
				// discarded when the buffer is cleared.
				System.arraycopy(keyHash, 0, account.stateData.auxiliaryKeys, 0, 16);
				UtilitiesSDK.resetBytesArray(keyHash);
			}
		}
		// The derived token secret, or null, is XORed by getCipherBlock into block bytes 4–7.
		byte[] derivation = DigipassActivator.deriveTokenSecret(account, format, platformFingerprint, useDerivation);
		DataBlock dataBlock = getCipherBlock(account, format, score, derivation, clientServerTimeShift);
		byte[] data = dataBlock.data;
		// getDataString consumes and clears block bytes while building the input stream, and
		// applyCipher then writes the MAC back into data.
		applyCipher(account, format, data, getDataString(account, format, data, codes), false);
		byte clearText = dataBlock.checkDigit;
		byte[] cipherBlockCopy;
		options = format.options;
		// Folds the second 4 MAC bytes onto the first 4 before digit conversion.
		if (options.foldHalves) {
			data[0] ^= data[4];
			data[1] ^= data[5];
			data[2] ^= data[6];
			data[3] ^= data[7];
		}
		// Plain mode 2 output carries no signature digits; its result is the 8 packed-decimal
		// bytes from formatDigits.
		if ((format.mode == 2) && (!options.allowHexA) && (!options.allowHexB)) {
			cipherBlockCopy = formatDigits(format, data);
		} else if (options.timeBased) {
			data[2] ^= data[0];
			data[3] ^= data[1];
			data[4] ^= data[6];
			data[5] ^= data[7];
			cipherBlockCopy = formatDigits(format, data);
			if (format.mode == 2) {
				// In mode 2 the first two digit characters are dropped by moving the next eight
				// forward.
				System.arraycopy(cipherBlockCopy, 2, cipherBlockCopy, 0, 8);
			}
			cipherBlockCopy[6] = clearText;
			permute(cipherBlockCopy);
		} else {
			cipherBlockCopy = formatDigits(format, data);
			// Otherwise the first character shows the time step and the second shows the event
			// counter. Each is written only when the mode can hold a readable digit there.
			if (options.useTimeWindow && ((format.mode != 2) || (options.allowHexA))) {
				setTimeSignature(clearText, cipherBlockCopy, format);
			}
			if (options.counterBased && ((format.mode != 2) || (options.allowHexB))) {
				setEventSignature(cipherBlockCopy, format);
			}
		}
		// The left side gets the checksum at position 2 before the check digit is added, so the
		// check digit also covers the checksum.
		CodecUtils codecUtils = splitResult(format, cipherBlockCopy);
		String leftSide = codecUtils.left;
		String rightSide = codecUtils.right;
		leftSide = addChecksum(leftSide, score, format);
		leftSide = appendCheckDigit(format, leftSide);
		return new GenerationResponse(0, account.stateData.status, AccountLoader.toDynamicVector(account), 0, leftSide,
				rightSide);
	}

	/**
	 * Builds the byte stream that applyCipher MACs. Formats without any input option MAC only the
	 * 8 block bytes. Otherwise the stream is the input encoding, preceded by the block bytes when
	 * lowHalfMask is set. Block bytes written here are zeroed in cipherBlock, and applyCipher
	 * overwrites the block in any case.
	 */
	private static byte[] getDataString(DigipassActivator account, CodeFormat format, byte[] cipherBlock,
			String[] codes) {
		CodeOptions options = format.options;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean usesInput = (options.xorHigh || options.xorLow || options.usesPadding);
		// A null array counts as one empty code, so the first-code handling always has an element.
		if (usesInput && (codes == null)) {
			codes = new String[] { "" };
		}
		if (usesInput) {
			if (options.lowHalfMask) {
				data.write(cipherBlock, 0, 8);
				for (int index = 0; index < 8; index++) {
					cipherBlock[index] = 0;
				}
			}
			// Alphanumeric formats append a text header and the first code; the others XOR codes
			// into the block and write 8-byte blocks.
			if (options.alphanumeric) {
				writeAlphaData(format, codes, data);
			} else {
				writeDataBlocks(account, format, cipherBlock, data, codes);
			}
		} else {
			data.write(cipherBlock, 0, 8);
			for (int index = 0; index < 8; index++) {
				cipherBlock[index] = 0;
			}
		}
		return data.toByteArray();
	}

	/**
	 * Writes a text header describing the format, then a zero byte, the optional 8-byte counter,
	 * the first code in a 128-byte field and an optional time trailer. Only codes[0] is used.
	 */
	private static void writeAlphaData(CodeFormat format, String[] codes, ByteArrayOutputStream data) {
		CodeOptions options = format.options;
		StringBuffer _tmpData = new StringBuffer();
		// The header holds a fixed prefix, digitsBefore in decimal, a counter- or time-specific
		// token, 'A' for type 1 or 'N' otherwise, and maxLengths[0] as two digits, e.g. 8 becomes
		// "08".
		_tmpData.append(UtilitiesSDK.decodeString("22951A54294C7664BD77F5FD2FD956378E"));
		_tmpData.append(format.digitsBefore);
		_tmpData.append(options.counterBased ? UtilitiesSDK.decodeString("57956544")
				: UtilitiesSDK.decodeString("5787"));
		_tmpData.append(options.type == 1 ? 'A' : 'N');
		byte maxLengths = format.maxLengths[0];
		if (maxLengths < 10) {
			_tmpData.append('0');
		}
		_tmpData.append(maxLengths);
		if (options.useTimeWindow) {
			long timeWindow = 0;
			// Interval in seconds. A shift above 7 gives 15 doubled shift % 8 times, so 8, 9 and
			// 10 give 15, 30 and 60. A shift below 3 gives 8, 16 or 32. Shifts 3 to 7 give 0,
			// which selects a separate token.
			if (options.shiftAmount > 7) {
				timeWindow = 15 << (options.shiftAmount % 8);
			} else if (options.shiftAmount < 3) {
				timeWindow = 8L << options.shiftAmount;
			}
			String intervalValue;
			// Below 60 seconds the number of seconds is written, otherwise whole minutes, e.g. 60
			// gives 1 and 120 gives 2, each followed by its own suffix.
			if (timeWindow == 0) {
				intervalValue = UtilitiesSDK.decodeString("52E977");
			} else if (timeWindow < 60) {
				intervalValue = timeWindow + UtilitiesSDK.decodeString("3E");
			} else {
				intervalValue = (timeWindow / 60) + UtilitiesSDK.decodeString("20");
			}
			_tmpData.append(UtilitiesSDK.decodeString("4082"));
			_tmpData.append(intervalValue);
		}
		String _data = _tmpData.toString();
		data.write(_data.getBytes(), 0, _data.length());
		// The zero byte ends the header text.
		data.write(0);
		// getCipherBlock has already advanced the counter, so the incremented value is written
		// here, as 4 zero bytes plus its 4 big-endian bytes.
		if (options.counterBased) {
			byte[] counterBytes = CodecUtils.longToBytes(format.eventCounter);
			for (int index = 0; index < 4; index++) {
				data.write(0);
			}
			data.write(counterBytes, 0, 4);
		}
		String firstCode = codes[0];
		byte[] input;
		// Type 0 treats the code as a decimal number and stores its hex bytes left-aligned in 16
		// bytes; e.g. "5" becomes "05", then byte 0x05 followed by 15 zeros, and an empty code
		// gives 16 zeros. Other types copy the raw characters, which must fit in 16 bytes.
		if (options.type == 0) {
			byte[] bytes = null;
			if (firstCode.length() <= 16) {
				if (firstCode.length() == 0) {
					bytes = new byte[16];
				} else {
					String response = new BigInteger(firstCode, 10).toString(16).toUpperCase();
					if (response.length() == 1) {
						response = "0" + response;
					}
					if (response.length() % 2 != 0) {
						response += "0";
					}
					byte[] bytes2 = UtilitiesSDK.hexaToBytes(response);
					bytes = new byte[16];
					System.arraycopy(bytes2, 0, bytes, 0, bytes2.length);
				}
			} else {
				bytes = null;
			}
			input = bytes;

		} else {
			input = new byte[16];
			System.arraycopy(firstCode.getBytes(), 0, input, 0, firstCode.length());
		}
		data.write(input, 0, input.length);
		// The code field is zero-filled to 128 bytes in total.
		for (int index = 0; index < 128 - input.length; index++) {
			data.write(0);
		}
		// The time trailer is 4 zero bytes followed by a repeat of the stream's first 4 bytes.
		if (options.useTimeWindow) {
			for (int index = 0; index < 4; index++) {
				data.write(0);
			}
			byte[] signature = data.toByteArray();
			data.write(signature, 0, 4);
		}
	}

	/**
	 * Encodes every code and XORs it into the block, writing the results as 8-byte blocks for
	 * applyCipher to chain. The block's incoming bytes affect only the first block written,
	 * because the block is zeroed after each write. An empty first code is still encoded, while
	 * empty later codes are skipped.
	 */
	private static void writeDataBlocks(DigipassActivator account, CodeFormat format, byte[] cipherBlock,
			ByteArrayOutputStream data, String[] codes) {
		CodeOptions options = format.options;
		// Holds the bytes of a padded code that did not fill a whole 8-byte block, carried into
		// the next code; additionalUsed is their count.
		byte[] usedBlocks = new byte[8];
		int additionalUsed = 0;
		for (int blockIndex = 0; blockIndex < codes.length; blockIndex++) {
			String currentCode = codes[blockIndex];
			if (UtilitiesSDK.isNullOrEmpty(currentCode)) {
				if (blockIndex == 0) {
					currentCode = "";
				} else {
					continue;
				}
			}
			currentCode = currentCode.toUpperCase();
			byte[] response = new byte[32];
			// Padding mode packs the carried bytes, the code and its padding into one 32-byte
			// buffer, so together they must fit in 32 bytes.
			if (options.usesPadding) {
				System.arraycopy(usedBlocks, 0, response, 0, additionalUsed);
				System.arraycopy(currentCode.getBytes(), 0, response, additionalUsed, currentCode.length());
				int length = additionalUsed + currentCode.length();
				int paddingCount;
				// A code followed by a non-empty code gets only padCount zero separator bytes. The
				// last code is padded to a multiple of 8 with (padHigh << 4) + padLow; e.g. 13 and
				// 13 give 0xDD, so "12345" gets three 0xDD bytes and fills one block.
				if ((blockIndex != (codes.length - 1)) && !UtilitiesSDK.isNullOrEmpty(codes[blockIndex + 1])) {
					for (paddingCount = 0; paddingCount < options.padCount; paddingCount++) {
						response[paddingCount + length] = 0;
					}
				} else {
					for (paddingCount = 0; ((paddingCount + length) % 8) != 0; paddingCount++) {
						response[paddingCount + length] = (byte) ((options.padHigh << 4) + options.padLow);
					}
					// When these option conditions hold and the first code is empty with nothing
					// carried over, the first 8 bytes become pad nibbles instead. For example,
					// padLow 13 gives eight 0xDD bytes, and exactly one block is produced.
					if (!options.lowHalfMask && !options.timeBased && (options.singlePass || options.doublePass
							|| !format.singleUse) && options.chained && (blockIndex == 0) && (length == 0)) {
						for (int padIndex = currentCode.length(); padIndex < 16; padIndex++) {
							if ((padIndex & 1) == 1) {
								response[padIndex >> 1] += options.padLow;
							} else {
								response[padIndex >> 1] = (byte) ((byte) options.padLow << 4);
							}
						}
						paddingCount = 8;
					}
				}
				length += paddingCount;
				additionalUsed = length % 8;
				// Each full 8 bytes is XORed into the block, written, and shifted out of the
				// buffer; the remainder (length % 8) is kept for the next code.
				for (; length >= 8; length -= 8) {
					for (int xorIdx = 0; xorIdx < 8; xorIdx++) {
						cipherBlock[xorIdx] ^= response[xorIdx];
					}
					for (int moveIdx = 8; moveIdx < length; moveIdx++) {
						response[moveIdx - 8] = response[moveIdx];
					}
					data.write(cipherBlock, 0, 8);
					for (int clearIdx = 0; clearIdx < 8; clearIdx++) {
						cipherBlock[clearIdx] = 0;
					}
				}
				if (additionalUsed != 0) {
					System.arraycopy(response, 0, usedBlocks, 0, length);
				}
				// If nothing was written and nothing is left over, the bare block is still
				// written, so applyCipher gets input.
				if ((data.size() == 0) && (additionalUsed == 0)) {
					data.write(cipherBlock, 0, 8);
					for (int clearIdx = 0; clearIdx < 8; clearIdx++) {
						cipherBlock[clearIdx] = 0;
					}
				}
			} else {
				// Without padding, each code is packed into 16 bytes, and only its first or second
				// 8-byte half is XORed into the block; each code produces one written block.
				byte[] inputData = new byte[16];
				if (options.xorHigh || options.xorLow) {
					byte[] numericBytes;
					int idx;
					byte temp;
					byte[] currentCodeBytes = currentCode.getBytes();
					numericBytes = new byte[16];
					switch (options.type) {
					// Type 0 packs characters as nibbles, left-aligned: '0'-'9' become 0-9, and
					// letters have 55 subtracted, so 'A' is 10. The remaining nibbles up to 16 are
					// filled with padLow; e.g. "1234" with padLow 15 gives 12 34 FF FF FF FF FF
					// FF.
					case 0:
						for (idx = 0; idx < currentCodeBytes.length; idx++) {
							temp = currentCodeBytes[idx];
							if (temp > 57) {
								temp -= 55;
							} else {
								temp -= 48;
							}
							byte nibble;
							if ((idx & 1) == 0) {
								nibble = (byte) (temp << 4);
							} else {
								nibble = temp;
							}
							numericBytes[idx >> 1] ^= nibble;
						}
						for (idx = currentCodeBytes.length; idx < 16; idx++) {
							byte padNibble;
							if ((idx & 1) == 0) {
								padNibble = (byte) (options.padLow << 4);
							} else {
								padNibble = (byte) options.padLow;
							}
							numericBytes[idx >> 1] ^= padNibble;
						}
						inputData = numericBytes;
						break;
					// Types 1 and 2 keep the low 6 bits of up to 8 characters and pad with padLow
					// ORed with the given mask.
					case 1:
						xorPadded(numericBytes, currentCodeBytes, options, (byte) (options.padLow << 4));
						inputData = numericBytes;
						break;
					case 2:
						xorPadded(numericBytes, currentCodeBytes, options, (byte) 48);
						inputData = numericBytes;
						break;
					// Type 3 right-aligns: pad nibbles come first, then the code; e.g. "1234" with
					// padLow 15 gives FF FF FF FF FF FF 12 34.
					case 3:
						for (idx = 0; idx < 16 - currentCodeBytes.length; idx++) {
							byte padNibble;
							if ((idx & 1) == 0) {
								padNibble = (byte) (options.padLow << 4);
							} else {
								padNibble = (byte) options.padLow;
							}
							numericBytes[idx >> 1] ^= padNibble;
						}
						for (idx = 16 - currentCodeBytes.length; idx < 16; idx++) {
							temp = currentCodeBytes[idx - (16 - currentCodeBytes.length)];
							if (temp > 57) {
								temp -= 55;
							} else {
								temp -= 48;
							}
							byte nibble;
							if ((idx & 1) == 0) {
								nibble = (byte) (temp << 4);
							} else {
								nibble = temp;
							}
							numericBytes[idx >> 1] ^= nibble;
						}
						inputData = numericBytes;
						break;
					}
				}
				// xorHigh uses input bytes 0–3 and xorLow uses bytes 4–7. A type 0 code longer
				// than 8 digits therefore counts fully only when both are set, which buildResponse
				// enables for wide fields.
				if (options.xorHigh) {
					cipherBlock[0] ^= inputData[0];
					cipherBlock[1] ^= inputData[1];
					cipherBlock[2] ^= inputData[2];
					cipherBlock[3] ^= inputData[3];
				}
				if (options.xorLow) {
					cipherBlock[4] ^= inputData[4];
					cipherBlock[5] ^= inputData[5];
					cipherBlock[6] ^= inputData[6];
					cipherBlock[7] ^= inputData[7];
				}
				data.write(cipherBlock, 0, 8);
				for (int clearIdx = 0; clearIdx < 8; clearIdx++) {
					cipherBlock[clearIdx] = 0;
				}
			}
		}
		// For chained formats with inputs, the last written block is XORed with a subkey made by
		// enciphering a zero block with the account key.
		if (options.chained && (options.usesPadding || options.xorHigh || options.xorLow)
				&& (options.singlePass || options.doublePass || !format.singleUse)) {
			byte[] temp = new byte[8];
			applyCipher(account, format, temp, temp, false);
			byte signBit = (byte) (temp[0] & 0x80);
			// The subkey is the enciphered value shifted left by one bit as a 64-bit number, with
			// 0x1B XORed into the last byte when the top bit was set. This is the doubling step
			// CMAC uses for 64-bit blocks; e.g. a top byte of 0x80 loses its bit and triggers the
			// 0x1B.
			long tmpRef = ((long) (temp[0] & 0xFF) << 56) + ((long) (temp[1] & 0xFF) << 48)
					+ ((long) (temp[2] & 0xFF) << 40) + ((long) (temp[3] & 0xFF) << 32)
					+ ((long) (temp[4] & 0xFF) << 24) + ((long) (temp[5] & 0xFF) << 16)
					+ ((long) (temp[6] & 0xFF) << 8) + (long) (temp[7] & 0xFF) << 1;
			temp[0] = (byte) (tmpRef >> 56);
			temp[1] = (byte) (tmpRef >> 48);
			temp[2] = (byte) (tmpRef >> 40);
			temp[3] = (byte) (tmpRef >> 32);
			temp[4] = (byte) (tmpRef >> 24);
			temp[5] = (byte) (tmpRef >> 16);
			temp[6] = (byte) (tmpRef >> 8);
			temp[7] = (byte) (tmpRef);
			if (signBit != 0) {
				temp[7] ^= 0x1B;
			}
			// The stream is rebuilt with its last 8 bytes replaced by their XOR with the subkey.
			byte[] currentData = data.toByteArray();
			byte[] operand = new byte[8];
			System.arraycopy(currentData, currentData.length - 8, operand, 0, 8);
			xorBytes(operand, temp, 0, 8);
			data.reset();
			data.write(currentData, 0, currentData.length - 8);
			data.write(operand, 0, 8);
		}
	}

	/**
	 * XORs the low 6 bits of at most 8 characters into input, then fills positions data.length to
	 * 7 with padLow | mask. A code of 8 or more characters gets no padding. Type 2's mask of 48
	 * gives e.g. 0x35 for padLow 5.
	 */
	private static void xorPadded(byte[] input, byte[] data, CodeOptions options, final byte mask) {
		for (int index = 0; index < data.length; index++) {
			input[index] ^= (byte) (data[index] & 0x3f);
			if (index == 7) {
				break;
			}
		}
		for (int index = data.length; index < 8; index++) {
			input[index] ^= (byte) (options.padLow | mask);
		}
	}

	/**
	 * Runs the MAC over data with the application's 16-byte working key and leaves the result in
	 * input. lowHalfMask formats use HMAC-SHA1 with a 4-byte truncation; the others chain the data
	 * in 8-byte steps through AES or one- or two-key DES. isPackage marks the block-preparation
	 * calls from getCipherBlock, which skip the single-use final step.
	 */
	private static void applyCipher(DigipassActivator account, CodeFormat format, byte[] input, byte[] data,
			boolean isPackage) {
		CodeOptions options = format.options;
		byte[] key = account.stateData.auxiliaryKeys;
		// Same slot choice as in prepareContext, so the key decrypted there is the one used here.
		if (format.dpPlus) {
			key = account.stateData.auxiliaryDpPlusKeys;
		} else if (format.index == 100) {
			key = account.stateData.keyBuffer3;
		}
		if (options.lowHalfMask) {
			byte[] maskedData;
			// An 8-byte input contributes only its first 4 bytes, placed at positions 4–7 of a
			// zero array; longer input is used from byte 8 onward.
			if (data.length == 8) {
				maskedData = new byte[8];
				System.arraycopy(data, 0, maskedData, 4, 4);
			} else {
				maskedData = new byte[data.length - 8];
				System.arraycopy(data, 8, maskedData, 0, maskedData.length);
			}
			// The HMAC key is input bytes 4–7 followed by the working key; the 20-byte array fits
			// a 16-byte key.
			byte[] mixedKey = new byte[20];
			System.arraycopy(input, 4, mixedKey, 0, 4);
			System.arraycopy(key, 0, mixedKey, 4, key.length);
			SHA1Digest _digest = new SHA1Digest();
			byte[] result = new byte[_digest.getDigestSize()];
			HMac _hmac = new HMac(_digest);
			_hmac.init(new KeyParameter(mixedKey));
			_hmac.update(maskedData, 0, maskedData.length);
			_hmac.doFinal(result, 0);
			// Clears bytes 0–9 of input, which must therefore hold at least 10 bytes.
			for (int index = 0; index < 10; index++) {
				input[index] = 0;
			}
			// The low 4 bits of the last HMAC byte select the offset; e.g. 0x5A selects bytes
			// 10–13. Clearing the top bit then leaves a 31-bit value in bytes 4–7.
			System.arraycopy(result, result[19] & 15, input, 4, 4);
			input[4] &= 127;
			UtilitiesSDK.resetBytesArray(mixedKey);
		} else {
			// Chaining works by enciphering the first 8 bytes, XORing in the next 8, enciphering
			// again, and so on; e.g. 24 bytes of data take three cipher steps.
			System.arraycopy(data, 0, input, 0, 8);
			int position = 8;
			for (; position <= data.length; position += 8) {
				if (options.singlePass) {
					applyAesBlock(input, key);
				} else {
					applyHalfKeyBlock(input, key);
					// With doublePass, each step encrypts with key bytes 0–7, decrypts with bytes
					// 8–15 and encrypts with bytes 0–7 again.
					if (options.doublePass) {
						applyDoubleKeyBlock(input, key);
					}
				}
				if (position < data.length) {
					xorBytes(input, data, position, 8);
				}
			}
		}
		// Plain single-key DES chains get a final step. Single-use formats, outside
		// getCipherBlock, decrypt with bytes 8–15 and encrypt with bytes 0–7. Otherwise, when
		// extraPass is set, there is one more encryption with bytes 0–7.
		if (!options.doublePass && !options.singlePass && !options.lowHalfMask) {
			if (format.singleUse && (!isPackage)) {
				applyDoubleKeyBlock(input, key);
			} else if (options.extraPass) {
				applyHalfKeyBlock(input, key);
			}
		}
	}

	/**
	 * Encrypts the 8 bytes, repeated twice, as one 16-byte AES-CBC message under the full key,
	 * then XORs the two ciphertext halves back into 8 bytes.
	 */
	private static void applyAesBlock(byte[] block, byte[] key) {
		byte[] message = new byte[16];
		System.arraycopy(block, 0, message, 0, 8);
		System.arraycopy(block, 0, message, 8, 8);
		byte[] encryptedBlock = UtilitiesSDK.encrypt(CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, key, null, message).getOutputData();
		for (int index = 0; index < 8; index++) {
			block[index] = (byte) (encryptedBlock[index] ^ encryptedBlock[index + 8]);
		}
	}

	/**
	 * Encrypts the block's first 8 bytes with DES under key bytes 0–7 and copies the output over
	 * the start of the block; the temporary key copy is cleared.
	 */
	private static void applyHalfKeyBlock(byte[] block, byte[] key) {
		byte[] K1 = CodecUtils.subBytes(key, 0, 8);
		byte[] F2;
		if (block.length == 16) {
			F2 = CodecUtils.subBytes(block, 0, block.length / 2);
		} else {
			F2 = new byte[8];
			System.arraycopy(block, 0, F2, 0, 8);
		}
		byte[] data = UtilitiesSDK.encrypt(CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, K1, null, F2).getOutputData();
		System.arraycopy(data, 0, block, 0, data.length);
		UtilitiesSDK.resetBytesArray(K1);
	}

	/**
	 * Decrypts with key bytes 8–15, then encrypts with bytes 0–7, overwriting the start of the
	 * block; both key copies are cleared.
	 */
	private static void applyDoubleKeyBlock(byte[] block, byte[] key) {
		byte[] K1 = CodecUtils.subBytes(key, 0, 8);
		byte[] K2 = CodecUtils.subBytes(key, 8, 8);
		byte[] F2;
		if (block.length == 16) {
			F2 = CodecUtils.subBytes(block, 0, block.length / 2);
		} else {
			F2 = new byte[8];
			System.arraycopy(block, 0, F2, 0, 8);
		}
		byte[] data = UtilitiesSDK.decrypt(CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, K2, null, F2).getOutputData();
		data = UtilitiesSDK.encrypt(CIPHER_MECHANISM_DES, CIPHER_MODE_CBC, K1, null, data).getOutputData();
		System.arraycopy(data, 0, block, 0, data.length);
		UtilitiesSDK.resetBytesArray(K1);
		UtilitiesSDK.resetBytesArray(K2);
	}

	/**
	 * Builds the 16-byte block that carries the time, counter, score and derived secret into the
	 * MAC. The steps run in a fixed order: optional score encipherment, XOR of the derived secret
	 * into bytes 4–7, optional pre-encipherment, then either a BCD date and time or the counter
	 * and time step, then optional re-encipherment. It advances format.eventCounter and sets
	 * format.lastTimeUsed.
	 */
	private static DataBlock getCipherBlock(DigipassActivator account, CodeFormat format, byte score,
			byte[] additionalData, long secondHandTime) {
		byte[] block = new byte[16];
		CodeOptions options;
		options = format.options;
		byte[] paddingData;
		// The checksum variant first enciphers an 8-byte block holding only the score.
		// Every later step therefore starts from a block that depends on that byte.
		if (options.hasChecksum) {
			paddingData = new byte[8];
			paddingData[7] = score;
			applyCipher(account, format, block, paddingData, true);
		}
		// Only the first 4 bytes of additionalData are used.
		if (additionalData != null) {
			byte[] segment = new byte[4];
			System.arraycopy(block, 4, segment, 0, 4);
			xorBytes(segment, additionalData, 0, 4);
			System.arraycopy(segment, 0, block, 4, 4);
		}
		byte[] tmpBlock;
		// secondHandTime shifts the clock in seconds, e.g. 30 yields the code for a time 30
		// seconds later.
		long time = (System.currentTimeMillis() / 1000) + secondHandTime;
		long clearTextDigit = 0;
		// Chained time-window formats with copyHigh encipher the block's first 8 bytes here,
		// before the counter or time is mixed in.
		if (options.chained && options.useTimeWindow && options.copyHigh) {
			tmpBlock = new byte[8];
			System.arraycopy(block, 0, tmpBlock, 0, 8);
			applyCipher(account, format, block, tmpBlock, true);
		}
		if (options.timeBased) {
			tmpBlock = new byte[8];
			if (options.timeBased) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.setTime(new Date(time * 1000L));
				int year = calendar.get(Calendar.YEAR) - 1900;
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Hundredths of an hour, 0 to 99; e.g. 10:30:00 gives 1800 / 36 = 50.
				int time2 = ((calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND)) / 36;
				// Each value is stored as two BCD nibbles, e.g. hour 14 becomes 0x14. Bytes 0–2
				// stay zero, and byte 3 holds the years since 1900.
				tmpBlock[3] = (byte) (((year / 10) << 4) + (year % 10));
				tmpBlock[4] = (byte) (((month / 10) << 4) + (month % 10));
				tmpBlock[5] = (byte) (((day / 10) << 4) + (day % 10));
				tmpBlock[6] = (byte) (((hour / 10) << 4) + (hour % 10));
				tmpBlock[7] = (byte) (((time2 / 10) << 4) + (time2 % 10));
			}
			// copyHigh puts month, day, hour and hundredths into bytes 4–7, and copyLow puts the
			// zeros and the year into bytes 0–3.
			if (options.copyHigh) {
				System.arraycopy(tmpBlock, 4, block, 4, 4);
			}
			if (options.copyLow) {
				System.arraycopy(tmpBlock, 0, block, 0, 4);
			}
			if (options.duplicateByte) {
				block[7] = block[6];
			}
			// For time-based codes the clear text value is the raw byte 7, taken after the
			// optional duplication.
			clearTextDigit = block[7];
		} else {
			if (options.counterBased) {
				long result = 0;
				// The counter wraps from 4294967295 to 0 and is stored back, so each call advances
				// it whether or not it is XORed into the block.
				result = format.eventCounter + 1;
				if (result == 0x100000000L) {
					result = 0;
				}
				if (!options.alphanumeric) {
					xorBytes(block, CodecUtils.longToBytes(result), 0, 4);
				}
				format.eventCounter = result;
			}
			if (options.useTimeWindow) {
				long timeBase = 0;
				// lowHalfMask formats with a shift above 7 use 15-second units shifted by shift %
				// 8 (shift 9 gives 30-second steps) and put the step into bytes 0–3. All other
				// cases use time >> (shift + 3), e.g. shift 2 gives 32-second steps.
				if (options.lowHalfMask) {
					if (options.shiftAmount > 7) {
						timeBase = (time / 15) >> (options.shiftAmount % 8);
					} else {
						timeBase = time >> (options.shiftAmount + 3);
					}
					// Only the low 32 bits of timeBase reach the block.
					block[0] ^= (byte) ((timeBase >> 24) & 0xFF);
					block[1] ^= (byte) ((timeBase >> 16) & 0xFF);
					block[2] ^= (byte) ((timeBase >> 8) & 0xFF);
					block[3] ^= (byte) (timeBase & 0xFF);

				} else {
					timeBase = time >> (options.shiftAmount + 3);
					block[4] ^= (byte) ((timeBase >> 24) & 0xFF);
					block[5] ^= (byte) ((timeBase >> 16) & 0xFF);
					block[6] ^= (byte) ((timeBase >> 8) & 0xFF);
					block[7] ^= (byte) (timeBase & 0xFF);
				}
				// e.g. a timeBase of 123456 gives a clear text digit of 6.
				clearTextDigit = timeBase % 10;
			}
		}
		// Chained formats with input and a time or copy option encipher the first 8 bytes once
		// more, so the input stream chains from an enciphered block.
		if (options.chained && (options.copyLow || options.useTimeWindow || options.copyHigh)
				&& (options.usesPadding || options.xorHigh || options.xorLow)) {
			tmpBlock = new byte[8];
			System.arraycopy(block, 0, tmpBlock, 0, 8);
			applyCipher(account, format, block, tmpBlock, true);
		}
		// The time is read again here, so lastTimeUsed can differ from the time used above if the
		// second boundary passes in between.
		format.lastTimeUsed = System.currentTimeMillis() / 1000;
		return new DataBlock(block, (byte) clearTextDigit);
	}

	/**
	 * Converts the MAC to code characters. Mode 0 decimalizes each nibble into 16 ASCII digits.
	 * Mode 2 turns the first 8 bytes into 16 decimal digits, kept as ASCII or packed as 8 BCD
	 * bytes. Mode 1 keeps the raw 8 bytes. In mode 0, data is changed in place.
	 */
	private static byte[] formatDigits(CodeFormat format, final byte[] data) {
		CodeOptions options = format.options;
		String resultData;
		byte[] result = new byte[16];
		if (format.mode == 0) {
			// Nibbles 10–15 are reduced by 10, or by 6 for time-based codes; e.g. 0xB7 becomes
			// "17" and 0x3C becomes "32", or 0x57 and 0x36 when time-based.
			int addValue = options.timeBased ? 6 : 10;
			for (int index = 0; index < 8; index++) {
				if ((data[index] & 255) >= 160) {
					data[index] -= (addValue << 4);
				}
				if ((data[index] & 15) >= 10) {
					data[index] -= addValue;
				}
			}
			for (int index = 0; index < 8; index++) {
				result[index << 1] = (byte) (((data[index] >> 4) & 0xF) + 48);
				result[(index << 1) + 1] = (byte) ((data[index] & 0xF) + 48);
			}
		} else if (format.mode == 2) {
			// Only half of data is used, i.e. 8 bytes of the 16-byte block, and that half must be
			// a multiple of 4 bytes long.
			byte[] prunedData = CodecUtils.subBytes(data, 0, data.length / 2);
			if ((prunedData.length % 4) != 0) {
				throw new IllegalArgumentException(UtilitiesSDK
						.decodeString("2FAF3C70775D2D5E8042DCF011E4647283CE6E67D4AD87DCCDF14F3558F22A0C95C8AB8A"));
			}
			String convertedData = UtilitiesSDK.bytesToHexa(prunedData);
			StringBuffer buffer = new StringBuffer();
			for (int index = 0; index < convertedData.length(); index += 8) {
				// Each 4-byte group is read as an unsigned 32-bit number and written as 10 decimal
				// digits; e.g. 00000001 00000002 gives "0000000001" and "0000000002", and dropping
				// the first 4 digits leaves "0000010000000002".
				String paddedData = Long.toString(Long.parseLong(convertedData.substring(index, index + 8), 16));
				for (int innerIndex = 0; innerIndex < 10 - paddedData.length(); innerIndex++) {
					buffer.append('0');
				}
				buffer.append(paddedData);
			}
			resultData = buffer.toString().substring(4);
			if (options.allowHexB || options.allowHexA) {
				System.arraycopy(resultData.getBytes(), 0, result, 0, 16);
			} else {
				// Without hex options, the 16 digits are packed two per byte, so the bytes print
				// back as the same digits.
				result = new byte[8];
				System.arraycopy(UtilitiesSDK.hexaToBytes(resultData), 0, result, 0, 8);
			}
		} else if (format.mode == 1) {
			System.arraycopy(data, 0, result, 0, 8);
		}
		return result;
	}

	/**
	 * Scrambles bytes 4–6 only, in six rounds. In each round every byte is replaced through
	 * permutationTable, and the 24 bits then rotate right by one nibble, e.g. 12 34 56 becomes 61
	 * 23 45.
	 */
	private static void permute(byte[] block) {
		byte[] pair = new byte[2];
		int index;
		int left;
		for (index = 0; index < 6; index++) {
			for (left = 0; left < 3; left++) {
				pair[0] = (byte) ((block[left + 4] & 0xF0) >> 4);
				pair[1] = (byte) (block[left + 4] & 0xF);
				block[left + 4] = (byte) permutationTable[((pair[0]) << 4) + pair[1]];
			}
			// left is reused here to hold byte 6's low nibble before byte 6 is overwritten.
			left = block[6] & 0xF;
			block[6] = (byte) (((block[5] & 0xF) << 4) + ((block[6] & 0xF0) >> 4));
			block[5] = (byte) (((block[4] & 0xF) << 4) + ((block[5] & 0xF0) >> 4));
			block[4] = (byte) ((left << 4) + ((block[4] & 0xF0) >> 4));
		}
	}

	/**
	 * Picks width = digitsBefore + digitsAfter characters from the formatted block and splits
	 * them. Mode 1 renders the bytes as hex, and mode 0 reads the ASCII digits. Mode 2 uses either
	 * the ASCII digits or the last width BCD digits.
	 */
	private static CodecUtils splitResult(CodeFormat format, byte[] finalBlock) {
		String result;
		CodeOptions options = format.options;
		int width = format.digitsBefore + format.digitsAfter;
		if (format.mode == 1) {
			StringBuffer codeData = new StringBuffer();
			String tmpHex;
			for (int index = 0; index < finalBlock.length; index++) {
				tmpHex = Integer.toHexString(finalBlock[index] & 0xFF);
				// Time-based codes print bytes without leading zeros, so a byte below 0x10 yields
				// a single character.
				if ((!options.timeBased) && (tmpHex.length() == 1)) {
					codeData.append('0');
				}
				codeData.append(tmpHex);
			}
			tmpHex = codeData.toString();
			tmpHex = tmpHex.toUpperCase();
			// Time-based codes shorter than 14 characters take the characters that end at position
			// 14, e.g. width 8 uses characters 6 through 13.
			if (options.timeBased && (width < 14)) {
				result = tmpHex.substring(14 - width, 14);
			} else {
				result = tmpHex.substring(0, width);
			}
			return splitByFormat(format, result);
		} else if (format.mode == 0) {
			if (options.timeBased && (width < 14)) {
				result = new String(finalBlock, 14 - width, width);
			} else {
				result = new String(finalBlock, 0, width);
			}
			return splitByFormat(format, result);
		} else {
			String leftSide;
			String rightSide;
			if (options.allowHexB || options.allowHexA) {
				result = new String(finalBlock, 0, width);
				if (options.timeBased) {
					rightSide = result.substring(0, format.digitsAfter);
					leftSide = result.substring(format.digitsAfter);

				} else {
					leftSide = result.substring(0, format.digitsBefore);
					rightSide = result.substring(format.digitsBefore);
				}
			} else {
				result = UtilitiesSDK.bytesToHexa(finalBlock);
				result = result.substring(result.length() - (format.digitsBefore + format.digitsAfter));
				// In packed mode 2 the right side is the first digitsAfter characters, as for
				// time-based codes.
				rightSide = result.substring(0, format.digitsAfter);
				leftSide = result.substring(format.digitsAfter);
			}
			return new CodecUtils(leftSide, rightSide);
		}
	}

	/**
	 * Time-based codes take the first digitsAfter characters as the right side; the others take
	 * the first digitsBefore characters as the left side. For example, with before 6, after 2 and
	 * "12345678", the normal split is "123456" and "78", while the time-based split is "345678"
	 * and "12".
	 */
	private static CodecUtils splitByFormat(CodeFormat format, String oneTimePassword) {
		String rightSide;
		String leftSide;
		CodeOptions options = format.options;
		int beforePosition = format.digitsBefore;
		int afterPosition = format.digitsAfter;
		if (options.timeBased) {
			rightSide = oneTimePassword.substring(0, afterPosition);
			leftSide = oneTimePassword.substring(afterPosition);
		} else {
			leftSide = oneTimePassword.substring(0, beforePosition);
			rightSide = oneTimePassword.substring(beforePosition);
		}
		return new CodecUtils(leftSide, rightSide);
	}

	/**
	 * Writes the time digit into the first character. Mode 1 uses the high nibble of byte 0, and
	 * mode 0 uses an ASCII digit. Mode 2 with allowHexA uses the first character of the digit's
	 * decimal text, e.g. 7 becomes '7'.
	 */
	private static void setTimeSignature(byte clearTextDigit, byte[] finalBlock, CodeFormat format) {
		if (format.mode == 1) {
			byte sigPart = (byte) ((finalBlock[0] & 0xF) + (clearTextDigit << 4));
			finalBlock[0] = sigPart;
		} else {
			if (format.mode == 0) {
				byte time = (byte) (48 + clearTextDigit);
				finalBlock[0] = time;
			} else if (format.mode == 2 && format.options.allowHexA) {
				byte[] bytes = Integer.toString(clearTextDigit).getBytes();
				finalBlock[0] = bytes[0];
			}
		}
	}

	/**
	 * Writes eventCounter % 10, from the already advanced counter. In modes 0 and 2 it goes into
	 * the second character, and in mode 1 into the low nibble of byte 0; e.g. counter 42 gives
	 * '2'.
	 */
	private static void setEventSignature(byte[] finalBlock, CodeFormat format) {
		byte clearText = (byte) (format.eventCounter % 10);
		if (format.mode == 1) {
			finalBlock[0] = (byte) ((finalBlock[0] & 0xF0) + clearText);
		} else {
			if (format.mode == 0) {
				byte counter = (byte) (48 + clearText);
				finalBlock[1] = counter;
			} else if (format.mode == 2 && format.options.allowHexB) {
				byte[] clearTextBytes = Integer.toString(clearText).getBytes();
				finalBlock[1] = clearTextBytes[0];
			}
		}
	}

	/**
	 * Appends a check digit computed by DigipassActivator.computeCheckDigit over all characters.
	 * Digit modes append checkDigit minus '0' as decimal text. Mode 1 converts the returned
	 * character to its nibble and appends it as one uppercase hex digit.
	 */
	private static String appendCheckDigit(CodeFormat format, String userCode) {
		String tempCode = null;
		boolean includeCheckDigitDigit = format.withCheckDigit;
		if (includeCheckDigitDigit) {
			boolean toDigit = format.mode != 1;
			tempCode = userCode;
			byte[] fullCode = tempCode.getBytes();
			int length = fullCode.length;
			byte checkDigit = DigipassActivator.computeCheckDigit(fullCode, length, toDigit);
			if (toDigit) {
				tempCode += (checkDigit - '0');
			} else {
				checkDigit = CodecUtils.hexNibbleValue(checkDigit);
				tempCode += Integer.toHexString(checkDigit).toUpperCase();
			}
			userCode = tempCode;
		}
		return userCode;
	}

	/**
	 * Returns the code unchanged unless the format has checksums.
	 */
	private static String addChecksum(String userCode, final byte score, CodeFormat format) {
		String dataString;
		CodeOptions options = format.options;
		if (!options.hasChecksum) {
			return userCode;
		}
		dataString = userCode;
		int checksumIndex = 2;
		int checkSum = 0;
		// Every hex digit except the one at index 2 is summed, the score is added, and the
		// result replaces index 2. For example, "123456" with score 1 gives 1+2+4+5+6+1 = 19, 19
		// % 10 = 9, so the result is "129456". The code must be at least 3 characters long.
		for (int index = 0; index < dataString.length(); index++) {
			if (index != checksumIndex) {
				checkSum += Integer.parseInt(dataString.substring((index), (index + 1)), 16);
			}
		}
		checkSum = checkSum + score;
		// Decimal modes keep the sum mod 10 and mode 1 keeps it mod 16. For example, mode 1
		// "A1B2C3" with score 0 sums 10+1+2+12+3 = 28, and 28 % 16 = 12, giving "A1C2C3".
		if ((format.mode == 0) || (format.mode == 2)) {
			checkSum %= 10;
		} else {
			checkSum %= 16;
		}
		dataString = dataString.substring(0, checksumIndex) + Integer.toHexString(checkSum).toUpperCase()
				+ dataString.substring(checksumIndex + 1, dataString.length());
		return dataString;
	}

	/**
	 * Generates a Derivation Code to sign another DIGIPASS request.
	 * 
	 * @param storedData
	 *            the stored data of the DIGIPASS.
	 * @param accountData
	 *            the account data of the application.
	 * @param secondHandTime
	 *            the time offset, in seconds, added to the current time.
	 * @param applicationCode
	 *            the code of the application to generate the Derivation Code from.
	 * @param dc
	 *            the Device Code used to protect the DIGIPASS.
	 * @param activationKey
	 *            the 16-byte Activation Key.
	 * @param fromActivationKey
	 *            a flag to indicates authentication code will be generate using activation key instead of dc.
	 * @param pin
	 *            the PIN to be checked (if the DIGIPASS or the application specifies it).
	 * @param challenge
	 *            the challenge digits (if the DIGIPASS or the application specifies it).
	 * @return an object containing the generated Derivation Code and Digipass state information.
	 */
	public static GenerateDerivationCodeResponse generateDerivationCode(byte[] storedData, byte[] accountData,
			long secondHandTime, int applicationCode, final String dc, byte[] activationKey, boolean fromActivationKey,
			String pin, final String challenge) {
		try {
			// A null PIN is checked as an empty PIN, since useChallenge is forced on.
			String p = (pin == null) ? "" : pin;
			// prepareContext receives the PIN as the challenge, with useChallenge true, and the
			// challenge as the platform fingerprint. The PIN must therefore pass the first field's
			// length and charset checks. The score checks run with SCORE_MIN and useScore off.
			GenerationContext context = prepareContext(storedData, accountData, applicationCode, dc, activationKey,
					fromActivationKey, p, true, null, false, null, false, challenge, SCORE_MIN, false);
			if (context.getReturnCode() != 0) {
				GenerateDerivationCodeResponse failedResponse = buildDerivationResponse(context.getReturnCode(), context.account, null, context.attemptsLeft);
				context.account.wipeSecrets();
				return failedResponse;
			}
			DigipassActivator account = context.account;
			CodeFormat application = account.getApplicationByCode(applicationCode);
			// Derivation support is checked against the application's dpPlus flag.
			if (!DigipassActivator.isDerivationSupported(account, application.dpPlus)) {
				context.account.wipeSecrets();
				return buildDerivationResponse(DigipassSDKReturnCodes.TOKEN_DERIVATION_NOT_SUPPORTED, account, null, 0);
			}
			byte tokenType = DigipassActivator.getTokenType(application);
			// Token type 5, and type 3 with more than one field, are refused.
			if ((tokenType == 5) || ((tokenType == 3) && (application.fieldCount > 1))) {
				context.account.wipeSecrets();
				return buildDerivationResponse(DigipassSDKReturnCodes.TOKEN_DERIVATION_NOT_SUPPORTED, account, null, 0);
			}
			// An empty challenge is reported as a missing fingerprint, because it fills that role.
			if (UtilitiesSDK.isNullOrEmpty(challenge)) {
				context.account.wipeSecrets();
				return buildDerivationResponse(DigipassSDKReturnCodes.PLATFORM_FINGERPRINT_NOT_DEFINED, account, null, 0);
			}
			// The signed challenge is the code buildResponse makes with useDerivation true and the
			// challenge as fingerprint; this call also advances the counter.
			GenerationResponse signedResponse = buildResponse(account, applicationCode, context.codes, challenge,
					secondHandTime, true, SCORE_MIN);
			String code = null;
			if (context.getReturnCode() == 0) {
				String signedChallenge = signedResponse.getResponse();
				CodeFormat format = account.getApplicationByCode(applicationCode);
				// deriveTokenSecret must return exactly 4 bytes here, read as an unsigned number,
				// e.g. 00 00 12 D5 gives "4821".
				long derivedValue = CodecUtils
						.bytesToLong(DigipassActivator.deriveTokenSecret(account, format, challenge, true));
				String derivationCode = Long.toString(derivedValue);
				// Left-pads with zeros to paddedLength, e.g. "4821" with 6 gives "004821". A
				// target of 0, or one no longer than the text, leaves it unchanged.
				if (account.digipassParams.paddedLength != 0) {
					int remaining = account.digipassParams.paddedLength - derivationCode.length();
					if (remaining > 0) {
						for (int index = 0; index < remaining; index++) {
							derivationCode = "0" + derivationCode;
						}
					}
				}
				String mixedDigits = "";
				// The check digit at the end of the signed challenge is left out of the mixing.
				int count = format.withCheckDigit ? signedChallenge.length() - 1 : signedChallenge.length();
				for (int iteration = 0; iteration < derivationCode.length(); iteration++) {
					// Digits pair cyclically with the signed challenge: "4821" with "93" adds 9,
					// 3, 9, 3 to give "3114". Mode 1 reads hex digits, so 'B' adds 11.
					int challengeIndex = iteration < count ? iteration : iteration % count;
					int challengeDigit = (format.mode == 1)
							? Integer.parseInt(signedChallenge.substring(challengeIndex, challengeIndex + 1), 16)
							: Integer.parseInt(signedChallenge.substring(challengeIndex, challengeIndex + 1));
					int derivationDigit = derivationCode.charAt(iteration) - 48;
					mixedDigits += (derivationDigit + challengeDigit) % 10;
				}
				// The code is the mixed digits followed by the signed challenge without its check
				// digit, and then a new check digit over the whole.
				code = mixedDigits + signedChallenge.substring(0, count);
				code = appendCheckDigit(format, code);
				// Set before buildDerivationResponse serializes the account.
				account.stateData.derivationUsed = true;
			}
			GenerateDerivationCodeResponse response = buildDerivationResponse(context.getReturnCode(), account, code, 0);

			context.account.wipeSecrets();

			return response;
		} catch (DigipassException e) {
			return new GenerateDerivationCodeResponse(e.getErrorCode());
		} catch (Exception e) {
			return new GenerateDerivationCodeResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
		}
	}

	/**
	 * Every derivation outcome carries the account status and the re-serialized dynamic vector;
	 * code is null on failure.
	 */
	private static GenerateDerivationCodeResponse buildDerivationResponse(int returnCode, DigipassActivator account,
			String code, int attemptsLeft) {
		return new GenerateDerivationCodeResponse(returnCode, account.stateData.status, AccountLoader.toDynamicVector(account),
				attemptsLeft, code);
	}

}
