/*
 * Turns an encoded device record into a one-time response code, or into a derivation code mixed
 * from two such codes. generate and generateDerivationCode share one path. validateRequest decodes
 * the device, checks the device, application and response key, and decrypts the working key into
 * device.state. checkInputs validates the PIN, split-PIN and data-field inputs and reduces them to
 * the values fed into the challenge. buildResponse mixes counter, time or date into a 16-byte
 * token, writes a challenge through writeTextFields, writeDataFields or writeChainedBlocks, and
 * runs transformBlock (block cipher, hash or HMAC). formatDigits, splitResult and the check-digit
 * helpers then render the digits. The device object is mutated along the way (working key,
 * counter, flags, last-use time), re-encoded into the response, and only then has its secrets
 * reset.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.DataCodec;
import com.cyvevex.digipass.sdk.models.DeviceState;
import com.cyvevex.digipass.sdk.models.ErrorCodeException;
import com.cyvevex.digipass.sdk.models.StatusCodes;
import com.cyvevex.digipass.sdk.models.StatusFlags;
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

/**
 * Stateless holder of static methods; the only static state is the read-only nibble substitution
 * table used by permuteBytes.
 */
public final class ResponseGenerator implements DigipassSDKConstants, StatusCodes
{
	// Nibble substitution table used by the permutation step
	private static final int[] substitutionTable = {146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83,
			6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87, 39, 32, 101, 119, 3,
			218, 219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36,
			0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134,
			173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155, 156, 157, 38, 24,
			80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72,
			122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 229,
			244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224, 249, 168,
			183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61,
			181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227, 242, 161, 176, 201,
			216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15,
			10};

	/**
	 * Returns a GenerationResponse in every case. Validation failures carry their code together
	 * with the re-encoded device and remaining attempts. Any ErrorCodeException becomes its own
	 * code, and every other exception becomes -4999.
	 */
	public static GenerationResponse generate(byte[] encodedDevice, byte[] checkDigitRef, long timeDriftNormal, 
											int AppIDPos, byte[] responseKey, int responseKeySize,
											byte[] decodedChallenge, boolean useSecureChannel,
											String normalPIN, boolean normalPIN_isSet,
											String[] splitPIN, boolean splitPIN_isSet, String encryptedChallenge,
											String dataFields, boolean concatDataFields,
											byte authCheckDigit, boolean checkAuthCheckDigit )
	{
		try
		{			
			// Runs before any decoding, so a bad response-key length fails before the device
			// record is touched.
			DigipassResponder.checkLengths(responseKey, responseKeySize);

			 /*** STEP 1: AUTHENTICATION ***/
			GenerationResult validationResponse = validateRequest(
						encodedDevice, checkDigitRef, AppIDPos, 
						responseKey, responseKeySize, decodedChallenge, useSecureChannel,
						normalPIN, normalPIN_isSet, splitPIN, splitPIN_isSet, dataFields, concatDataFields,
						encryptedChallenge, authCheckDigit, checkAuthCheckDigit);

			// A non-zero code from validation still returns the device as encoded after
			// validation, so the caller gets its current state and the attempts left.
			if (validationResponse.getReturnCode() != 0)
			{
				final GenerationResponse response = new GenerationResponse(
						validationResponse.getReturnCode(), 
						validationResponse.device.state.serial,
						DataCodec.encode(validationResponse.device),
						validationResponse.attemptLeft, null, null);

				// Secrets are cleared only after DataCodec.encode has already captured the device
				// for the response.
				validationResponse.device.resetSecrets();
				return response;
			}

			/***     STEP 2: GENERATE THE RESPONSE     ***/
			final GenerationResponse response = buildResponse(validationResponse.device, 
														AppIDPos, validationResponse.values, 
														encryptedChallenge,
														timeDriftNormal, false, authCheckDigit);
			
			// Same order as the failure branch: buildResponse encodes the device first, and the
			// secrets are reset afterwards.
			validationResponse.device.resetSecrets();
			return response;
		}
		catch (ErrorCodeException ex)
		{
			// Error codes raised anywhere below, including inside validation helpers, are returned
			// bare without any device data.
			return new GenerationResponse(ex.getErrorCode());
		}
		catch (Exception ex)
		{
			// Any other exception, such as an index or parse error while formatting, is wrapped
			// with code -4999.
			return new GenerationResponse(-4999, ex);
		}
	}
	
	/**
	 * Checks the device and application status, the response key, the PIN inputs and the auth. check-digit.
	 */
		private static GenerationResult validateRequest(byte[] encodedDevice, byte[] checkDigitRef, int AppIDPos, 	
				byte[] responseKey, int responseKeySize,	byte[] decodedChallenge, boolean useSecureChannel,
				String normalPIN, boolean normalPIN_isSet, String[] splitPIN, boolean splitPIN_isSet, 
				String dataFields, boolean concatDataFields, String encryptedChallenge, 
				byte authCheckDigit, boolean checkAuthCheckDigit)
		{		
			// Decoding differs by channel, but both branches must yield an active device,
			// otherwise -4031 is returned with the decoded device.
			DigipassActivator device = null;
			 /*** CHECK DEVICE STATUS ***/
			if (useSecureChannel)
			{
				// Secure Channel decoding + device status
				device = DataCodec.decodeChecked(encodedDevice, checkDigitRef, decodedChallenge);
				if (!device.isActive())
				{
					return new GenerationResult(-4031, device, null, 0);
				}
				// Secure Channel decryption
				DigipassResponder.processResponse(device, null, 0, null, 0, decodedChallenge, null);
			}
			else 
			{ 
				// normal decoding + device status
				device = DataCodec.decodePair(encodedDevice, checkDigitRef);
				if (!device.isActive())
				{
					return new GenerationResult(-4031, device, null, 0);
				}
			}

			 /*** CHECK DEVICE FUNCTION STATUS ***/
			if ( (AppIDPos != 0x64) && ((AppIDPos <= 0) || (AppIDPos > device.applicationCount)) )
			{
				// AppIDPos 100 bypasses the range check; any other value must lie in
				// 1..applicationCount, so with three applications 0 and 4 give -4032 while 100 is
				// accepted.
				return new GenerationResult(-4032, device, null, 0);
			}
			
			DeviceState app = device.getApplication(AppIDPos);
			// An inactive application slot stops generation with -4033 before any key material is
			// decrypted.
			if (!app.active)
			{
				return new GenerationResult(-4033, device, null, 0);
			}
			
			// Devices configured to require a challenge reject a null or empty encryptedChallenge
			// with -4064.
			if(device.config.challengeRequired && UtilitiesSDK.isNullOrEmpty(encryptedChallenge))
			{
				return new GenerationResult(-4064, device, null, 0);
			}
			
			/*** CHECK REJECTION COUNTER + USER RESPONSE ***/
			byte[] encryptionKey;
			// On the secure channel the first 16 bytes of decodedChallenge serve directly as the
			// key-decryption key, so that array must hold at least 16 bytes.
			if (useSecureChannel)
			{
				// Secure channel decoding is already done
				encryptionKey = new byte[16];
				System.arraycopy(decodedChallenge, 0, encryptionKey, 0, 16);
			}
			else
			{
				// On the normal channel checkResponse verifies the response key; its code and
				// attempts left are passed straight through on failure.
				ValidationResponse response = DigipassResponder.checkResponse(responseKey, responseKeySize, device, encryptedChallenge);
				if (response.getReturnCode() != 0)
				{
					return new GenerationResult(response.getReturnCode(), device, null, response.getAttemptLeft());
				}
				encryptionKey = response.getEncryptionKey();
			}
			
			// Key pair choice: a locked application uses keyC/keyD, an unlocked kind 100 uses
			// keyE/keyF, and any other uses keyA/keyB. transformBlock picks its working key by the
			// same rule, so the two must stay in step.
			byte[] decipheredPreviousValueA = app.locked ? device.state.keyC : device.state.keyA;
			byte[] encipheredPreviousValueA = app.locked ? device.state.keyD : device.state.keyB;
			if (!app.locked && app.kind == 100)
			{
				decipheredPreviousValueA = device.state.keyE;
				encipheredPreviousValueA = device.state.keyF;
			}

			// Decrypts the enciphered half of the pair with the 16-byte key. The first 16 output
			// bytes are then written in place into the plain-key array of device.state, which
			// later steps read.
			byte[] decipheredPreviousValueAData = UtilitiesSDK.decrypt((byte) 3, (byte) 2, encryptionKey, null, encipheredPreviousValueA).getOutputData();
			
			System.arraycopy(decipheredPreviousValueAData, 0, decipheredPreviousValueA, 0, 16);
			// Both the temporary plaintext and the key-decryption key are wiped once the working
			// key is in place.
			UtilitiesSDK.resetBytesArray(decipheredPreviousValueAData);
			UtilitiesSDK.resetBytesArray(encryptionKey);
			
			// Input checks run before the check-digit checks, and their result is returned only if
			// those checks pass; a -4080 or -4081 outcome replaces any input error.
			GenerationResult result = checkInputs(device, app, normalPIN, normalPIN_isSet, splitPIN, splitPIN_isSet,
					dataFields, concatDataFields);

			/*** AUTH. CHECK-DIGIT VERIFICATION ***/
			if (checkAuthCheckDigit && !app.details.checkDigit)
			{
				// Asking for an auth check-digit on an application whose flags do not support it
				// gives -4080.
				return new GenerationResult(-4080, device, null, 0);
			}
			// authCheckDigit must be 0..7 even when checkAuthCheckDigit is false; any other value
			// gives -4081.
			if (authCheckDigit >= 0 && authCheckDigit <= 7)
			{
				return result;
			}
			return new GenerationResult(-4081, device, null, 0);
	}

	/**
	 * Validates PIN, split-PIN and data-field inputs against the application limits and returns
	 * the value array used by the challenge. The array is null, a single hashed string, the single
	 * normal PIN, or the caller's split array itself, which is not copied.
	 */
	private static GenerationResult checkInputs(DigipassActivator device, DeviceState app,
			String normalPIN, boolean normalPIN_isSet, String[] splitPIN, boolean splitPIN_isSet,
			String dataFields, boolean concatDataFields)
	{
			// When neither PIN form is supplied, retries 2 gives -4034 and retries 3 gives -4038.
			if ((app.retries == 2) && !normalPIN_isSet && !splitPIN_isSet)
			{
				return new GenerationResult(-4034, device, null, 0);
			}
			else if ((app.retries == 3) && !normalPIN_isSet && !splitPIN_isSet)
			{
				return new GenerationResult(-4038, device, null, 0);
			}
			
			/*** PIN VERIFICATION ***/
			String[] finalPIN = null;
			
			// Normal PIN verification
			if (normalPIN_isSet)
			{
				// A normal PIN must be non-null, have a length between seedA[0] and seedB[0], and
				// pass the application character set.
				if (normalPIN == null)
				{
					return new GenerationResult(-4034, device, null, 0);
				}
				if ((normalPIN.length() < app.seedA[0]) || (normalPIN.length() > app.seedB[0]))
				{
					return new GenerationResult(-4035, device, null, 0);
				}
				if (!matchesCharset(app, normalPIN))
				{
					return new GenerationResult(-4044, device, null, 0);
				}
			
				// If a split PIN is also set, its result below overwrites this value.
				finalPIN = new String[] {normalPIN};
			}
			
			// Split PIN verification
			if (splitPIN_isSet)
			{
				// A null split array gives -4036, and more segments than app.mode gives -4037.
				if (splitPIN == null)
				{
					return new GenerationResult(-4036, device, null, 0);
				}
				if (splitPIN.length > app.mode)
				{	
					return new GenerationResult(-4037, device, null, 0);
				}
	
				// In concatenation mode the segments are joined and replaced by one short hash.
				// Per-segment length limits come from a fixed 32000 instead of seedA/seedB.
				if (concatDataFields)
				{
					int totalLength = 0;
					for (int i=0; i<splitPIN.length; i++)
					{
						String segment = splitPIN[i];
						if (segment == null)
						{
							return new GenerationResult(-4038, device, null, 0);
						}
						else if (segment.length() > 32000)
						{
							return new GenerationResult(-4039, device, null, 0);
						}
						else
						{
							for (int j=0; j<segment.length(); j++)
							{
								char c = segment.charAt(j);
								// Allowed characters are space, '%' to '?', 'A' to 'Z', '_' and
								// 'a' to 'z'; '!' to '$', '@', '[' to '^', '`' and control
								// characters are rejected with -4044.
								if ( (c < ' ') || (c > ' ' && c < '%') || (c > '?' && c < 'A') ||  (c > 'Z' && c < '_') 
										 || (c > '_' && c < 'a') || (c > 'z') )
								{
									return new GenerationResult(-4044, device, null, 0);
								}
							}
						}
						// The total length only decides whether a hash is produced: all-empty
						// segments leave finalPIN null.
						totalLength += segment.length();
					}

					// Concatenated fields are replaced by their short hash
					finalPIN = null;
					if (totalLength != 0)
					{
						StringBuffer concatenated = new StringBuffer();
						for (int i=0; i<splitPIN.length; i++)
						{
							concatenated.append(splitPIN[i]);
						}
						finalPIN = new String[1];
						// For example segments "AB" and "CD" are hashed as "ABCD" into a
						// 16-hex-character value.
						finalPIN[0] = computeShortHash(concatenated.toString());
					}
				}
				else
				{	
					boolean previousElementEmpty = false;
	
					// Walks all app.mode positions, not just the supplied ones, so required
					// trailing segments that are missing are also caught.
					for (int i=0; i<app.mode; i++)
					{
						if (i < splitPIN.length)
						{
							String segment = splitPIN[i];
							if (segment == null)
							{
								return new GenerationResult(-4038, device, null, 0);
							}
							else if ((segment.length() < app.seedA[i]) || (segment.length() > app.seedB[i]))
							{
								// Each present segment must fit seedA[i]..seedB[i], so an empty
								// segment fails here first whenever its minimum is above zero.
								return new GenerationResult(-4039, device, null, 0);
							}
							else if (!matchesCharset(app, segment))
							{
								return new GenerationResult(-4044, device, null, 0);
							}
							else if ( (previousElementEmpty) && (!UtilitiesSDK.isNullOrEmpty(segment)) )
							{
								return new GenerationResult(-4065, device, null, 0);
							}
							// Once a segment is empty, no later segment may be non-empty: {"1234",
							// "", "56"} fails with -4065 if seedA[1] is 0.
							previousElementEmpty = UtilitiesSDK.isNullOrEmpty(segment);
						}
						else if (app.seedA[i] > 0)
						{
							// A position beyond the supplied segments is allowed only if its
							// minimum length is zero.
							return new GenerationResult(-4037, device, null, 0);
						}
					}
					finalPIN = splitPIN;
				}
			}
		
			/*** DATA FIELDS VERIFICATION - APPLICATION DATA ***/
			if (dataFields != null)
			{
				// Data fields longer than 1024 characters give -4045.
				if (dataFields.length() > 1024)
				{
					return new GenerationResult(-4045, device, null, 0);
				}
				else
				{
					// Data fields are upper-cased and followed by the first PIN value, if any,
					// then hashed. The result replaces the PIN array, so PIN and data enter the
					// challenge as one value.
					StringBuffer buff = new StringBuffer();
					buff.append(dataFields.toUpperCase());
					
					if ( (finalPIN != null) && (finalPIN.length != 0) )
					{
						buff.append(finalPIN[0]);
					}
					
					finalPIN = new String[1];
					finalPIN[0] = computeShortHash(buff.toString());
				}
			}
			// Success carries the derived values and zero attempts.
			return new GenerationResult(0, device, finalPIN, 0);
	}
	
	/**
	 * Checks each character against the set selected by the flags. An empty text always passes.
	 */
	private static boolean matchesCharset(DeviceState app, String text)
	{
		StatusFlags flags = app.details;
		// Outside text and hash mode the text is upper-cased first, so lower-case letters pass as
		// their capitals.
		if (!(flags.textMode || flags.hashMode))
		{
			text = text.toUpperCase();
		}
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			
			if (flags.textMode || flags.hashMode)
			{
				// Text or hash mode with algorithm 1, or any hash mode: '%' to '?', letters of
				// both cases and '_'.
				if (flags.algorithm == 1 || flags.hashMode)
				{
					if (!((c >= '%' && c <= '?') || (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')))
					{
						return false;
					}
				}
				else if (flags.algorithm == 2)
				{
					// Algorithm 2 accepts hexadecimal digits in either case; any other algorithm
					// accepts decimal digits only.
					c = Character.toUpperCase(c);
					if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')))
					{
						return false;
					}
				}
				else if (!(c >= '0' && c <= '9'))
				{
					return false;
				}
			}
			else
			{
				// Block mode or algorithms 1 and 2: '%' to '?', 'A' to 'Z' and '_' after
				// upper-casing.
				if (flags.blockMode || flags.algorithm == 1 || flags.algorithm == 2)
				{
					if (!( (c >= '%' && c <= '?') || (c >= 'A' && c <= 'Z') || c == '_' ))
					{
						return false;
					}
				}	
				else
				{
					// Otherwise only 0-9 and A-F are allowed, so a PIN such as "12G4" is rejected.
					if (!( (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') ))
					{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Reduces a string to 16 uppercase hex characters by hashing its default-charset bytes and
	 * XOR-folding the digest down to 8 bytes.
	 */
	private static String computeShortHash(String PIN)
	{
		// The folds read bytes 16..31, so the type 3 hash must yield at least 32 bytes.
		byte[] hashData = UtilitiesSDK.hash((byte) 3, PIN.getBytes()).getOutputData();
		byte[] data = hashData;

		// Folds bytes 16..31 onto 0..15, then 8..15 onto 0..7, so byte 0 ends as the XOR of digest
		// bytes 0, 8, 16 and 24.
		xorFold (data, data, 16, 16);
		xorFold (data, data, 8, 8);
		String hexaData = UtilitiesSDK.bytesToHexa(data);

		// Eight folded bytes give exactly 16 hex characters.
		return hexaData.substring(0,16); // only 8 bytes are needed.
	}
	
	/**
	 * XORs length bytes of in, starting at pos, onto out[0..length). The same array may be passed
	 * twice when the ranges do not overlap.
	 */
	private static void xorFold(byte[] out, byte[] in, int pos, int length)
	{
		for (int i=0; i<length; i++)
			out[i] ^= in[i + pos];
	}

	/**
	 * Builds the response for an already validated device: it adjusts flags, mixes counter, time
	 * or date into a 16-byte token, writes the challenge, transforms it with the working key, then
	 * formats and splits the digits. The application's flags, counter and end time are changed on
	 * the device itself and are re-encoded into the response.
	 */
	private static GenerationResponse buildResponse(DigipassActivator device, int AppIDPos, String[] pin, String encryptedChallenge, long timeDrift, boolean generateDerivationCode, byte authCheckDigit)
	{
		byte[] data;

		int index = AppIDPos;
		DeviceState app = device.getApplication(index);
		// flags is the application's own StatusFlags object, so the changes in step 0 are stored
		// in the device that gets encoded.
		StatusFlags flags = app.details;

		/*** STEP 0: UPDATE FLAGS ***/
		if (!flags.blockMode && flags.xorLeftHalf)
		{
			// Promotion applies only when some split-PIN maximum length exceeds 8.
			boolean blockPINs = false;

			for(int i=0; i<app.mode; i++)
			{
				if (app.seedB[i] > 8)
				{
					blockPINs = true;
				}
			}
			if (blockPINs)
			{
				// Algorithms 0 and 3 that only XOR the left half switch to XORing both halves with
				// block chaining.
				if (flags.algorithm == 0 || flags.algorithm == 3 ) 
				{
					if (!flags.xorRightHalf)
					{
						flags.xorRightHalf = true;
						flags.chainBlocks = true;
					}
				}
				// Algorithms 1 and 2 that XOR both halves switch to full block mode with one zero
				// pad byte and 0xD pad nibbles.
				if (flags.algorithm == 1 || flags.algorithm == 2) 
				{
					if (flags.xorRightHalf)
					{
						flags.blockMode = true;
						flags.padLength = 1;
						flags.chainBlocks = true;
						flags.padLow = 13;
						flags.padHigh = 13;
					}
				}
			}
		}
			/*** STEP 1: ECHO FLAG ***/
		if (!app.locked && app.kind != 1 && app.kind != 100 && (device.config.serialHashed || device.config.challengeRequired))
		{
			// Echo step: the working keyA is replaced by a value derived from itself, so every
			// later transformBlock in this call uses the derived key.
			byte[] data2;
			// Without a required challenge, the derived key hashes 16 keyA bytes, 10 serial-prefix
			// bytes and 12 label bytes; those strings must be at least that long.
			if(!device.config.challengeRequired)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(device.state.keyA ,0, 16);
				out.write(device.config.serialPrefix.getBytes(), 0, 10);
				out.write(app.label.getBytes(), 0, 12);
				data2 = out.toByteArray(); 
				data = UtilitiesSDK.hash((byte) 3, data2).getOutputData();
				out.reset();
				UtilitiesSDK.resetBytesArray(data2);
			}
			else
			{
					 // With a challenge required, the input is the first 10 label characters
					 // followed by a two-digit check digit, so label "ABCDEFGHIJKL" with digit 7
					 // gives "ABCDEFGHIJ07".
					 StringBuffer buffer = new StringBuffer();
					 
					 buffer.append(app.label.substring(0, 10));
					 
					 byte authDigit = device.state.checkDigit;
					 
					 if(authDigit < 10)
						 buffer.append('0');
					 
					 buffer.append(authDigit);
				
					 data2 = buffer.toString().getBytes();
					 
					 // That text is encrypted under keyA instead of hashed.
					 data = SecureChannelCrypto.encryptBlock(device.state.keyA, data2);
			}
			
			// Only the first 16 bytes are kept, overwriting keyA in place.
			System.arraycopy(data, 0, device.state.keyA, 0, 16);
			UtilitiesSDK.resetBytesArray(data);
		}

		/***     STEP 2: DERIVATION CODE GENERATION     ***/
		byte[] derivationCode = DigipassActivator.deriveTokenCode(device, app, encryptedChallenge, generateDerivationCode);
		
		/*** STEP 3: CHALLENGE INPUTS ***/
		byte checkDigit = 0;
		// checkDigit becomes the time or date digit later shown in the response; it stays 0 when
		// neither mode applies.
		byte[] eventBasedToken = null;

		// The token starts as 16 zero bytes; only the first 8 feed the cipher paths, the rest give
		// formatDigits room.
		eventBasedToken = new byte[16];
		// Shared time base in whole seconds: current epoch seconds plus the caller's drift.
		long timeNormal = System.currentTimeMillis()/1000 + timeDrift;
		if (!flags.hashMode)
		{
			// The auth check-digit goes in the last byte of an otherwise zero block, and its
			// transform becomes the starting token.
			if (flags.checkDigit)
			{
				byte[] code = new byte[8];
				code[7] = authCheckDigit;
				transformBlock(device, app, eventBasedToken, code, true);
			}
			// The first four derivation-code bytes are XORed onto token bytes 4..7; the code must
			// hold at least four bytes.
			if (derivationCode != null)
			{
				byte[] temp = new byte[4];
				System.arraycopy(eventBasedToken, 4, temp, 0, 4);
				xorFold(temp, derivationCode, 0, 4);
				System.arraycopy(temp, 0, eventBasedToken, 4, 4);
			}
			// With chaining and right-half time, the token is transformed again before time is
			// mixed in.
			if ( flags.chainBlocks && flags.timeBased && flags.timeRightHalf)
			{
				byte[] code = new byte[8];
				System.arraycopy(eventBasedToken, 0, code, 0, 8);
				transformBlock(device, app, eventBasedToken, code, true);
			}
		}

		// hasYYYMMMDD
		if (flags.dateMode)
		{
			// Date mode reads the clock in UTC and writes year-1900, month, day, hour and
			// hundredths of an hour as packed BCD into date[3..7]; date[0..2] stay zero.
			Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			utcCalendar.setTime(new Date(timeNormal * 1000L));

			// Years are offset from 1900, and months are made 1-based.
			int year = utcCalendar.get(Calendar.YEAR) - 1900;				
			int month = 1 + utcCalendar.get(Calendar.MONTH); // starts at zero.
			int day = utcCalendar.get(Calendar.DAY_OF_MONTH);
			
			int hour = utcCalendar.get(Calendar.HOUR_OF_DAY);
			int minute = utcCalendar.get(Calendar.MINUTE);
			int second = utcCalendar.get(Calendar.SECOND);

			// split
			minute = (minute*60 + second) / 36; // 0-100

			// BCD packing puts tens in the high nibble: hour 14 becomes 0x14, and minute 30:00
			// gives 1800/36 = 50, stored as 0x50.
			byte[] date = new byte[8];

			date[3] = (byte) (((year / 10) << 4) + (year % 10));
			date[4] = (byte) (((month / 10) << 4) + (month % 10));
			date[5] = (byte) (((day / 10) << 4) + (day % 10));
			date[6] = (byte) (((hour / 10) << 4) + (hour % 10));
			date[7] = (byte) (((minute / 10) << 4) + (minute % 10));

			// Right-half date copies month, day, hour and hundredths into token bytes 4..7;
			// left-half date copies the year byte and three zeros into 0..3.
			if (flags.timeRightHalf)
			{			 
				System.arraycopy(date, 4, eventBasedToken, 4, 4);
			}
			if (flags.timeLeftHalf)
			{
				System.arraycopy(date, 0, eventBasedToken, 0, 4);	
			}
			// Duplicating byte 6 into byte 7 makes the hour also serve as the check digit.
			if (flags.duplicateTail)
			{
				eventBasedToken[7] = eventBasedToken[6];
			}
			// The date check digit is the raw last token byte, not reduced modulo 10.
			checkDigit = eventBasedToken[7];
		}
		else
		{
			if (flags.decimalOutput)
			{
				// The counter advances by one and wraps from 2^32 back to 0. For example
				// 4294967295 becomes 0.
				long counter = app.counter + 1;

				if (counter == 4294967296L)
				{
					counter = 0;
				}

				// In text or hash mode the counter goes into the challenge writer instead of the
				// token.
				if (!(flags.textMode || flags.hashMode))
				{
					xorFold(eventBasedToken, ByteUtils.longToBytes(counter), 0, 4);
				}
				// The new counter is stored on the application, so it is persisted when the device
				// is re-encoded.
				app.counter = counter;
			}

			// Append TIME-based informations            
			if (flags.timeBased)
			{
				long TIMEt;
				if (flags.hmacMode)
				{
					// HMAC time steps: an index above 7 gives (t/15) >> (index%8), so 9 gives
					// 30-second steps; a lower index gives t >> (3+index), so 0 gives 8-second
					// steps.
					if (flags.timeStepIndex > 7)
					{
						TIMEt = (timeNormal / 15) >> (int)(flags.timeStepIndex % 8);
					}
					else // useShortTimeStep
					{
						TIMEt = timeNormal >> (int)(3 + flags.timeStepIndex);
					}
					
					// The HMAC path puts time in the left half of the token, bytes 0..3,
					// big-endian.
					eventBasedToken[0] ^= (byte)((TIMEt >> 24) & 0xff);
					eventBasedToken[1] ^= (byte)((TIMEt >> 16) & 0xff);
					eventBasedToken[2] ^= (byte)((TIMEt >> 8) & 0xff);
					eventBasedToken[3] ^= (byte)(TIMEt & 0xff);			
				}
				else
				{
					// Divisors for indexes 1 to 5 are 8, 16, 30, 32 and 60 seconds, and any other
					// index uses 1.
					long divisor = 1;

					if (flags.timeStepIndex == 1) 
					{
						divisor = 8;
					}
					else if (flags.timeStepIndex == 2) 
					{
						divisor = 16;
					}
					else if (flags.timeStepIndex == 3) 
					{
						divisor = 30;
					}
					else if (flags.timeStepIndex == 4) 
					{
						divisor = 32;
					}
					else if (flags.timeStepIndex == 5) 
					{
						divisor = 60;
					}
					if (divisor == 0)
					{
						divisor = 1;
					}
					
					TIMEt = timeNormal / divisor;

					// Outside hash mode the divided value is replaced by a power-of-two step, t >>
					// (3+index), so the divisor only matters in hash mode.
					if (!flags.hashMode)
					{
						TIMEt = timeNormal >> (int)(3 + flags.timeStepIndex);
					}

					// Non-HMAC time goes into the right half, bytes 4..7, big-endian.
					eventBasedToken[4] ^= (byte)((TIMEt >> 24) & 0xff);
					eventBasedToken[5] ^= (byte)((TIMEt >> 16) & 0xff);
					eventBasedToken[6] ^= (byte)((TIMEt >> 8) & 0xff);
					eventBasedToken[7] ^= (byte)(TIMEt & 0xff);
				}
				// The displayed time digit is the last decimal digit of the step count: 123457
				// gives 7.
				checkDigit = (byte) (TIMEt % 10);
			}
		}
		
		// A final transform folds the mixed-in time into the token when chaining is combined with
		// a time flag and an XOR or block mode.
		if (flags.chainBlocks && ( flags.timeLeftHalf || flags.timeBased || flags.timeRightHalf ) && ( flags.blockMode || flags.xorLeftHalf || flags.xorRightHalf))
		{
			byte[] buffer = new byte[8];
			System.arraycopy(eventBasedToken, 0, buffer, 0, 8);
			transformBlock(device, app, eventBasedToken, buffer, true);
		}
		
		//Update device last use time after generation of an OTP
		app.endTime = System.currentTimeMillis()/1000;
		
		GenerationResponse response;
		// SeedState, lcySeed and responseData below all refer to the same token array, so zeroing
		// one zeroes them all.
		SeedState seed = new SeedState(eventBasedToken, checkDigit);
		byte[] lcySeed = seed.bytes;
		byte[] outDerivationCode = derivationCode;

		// labelInput collects the whole challenge, which transformBlock then processes in one
		// pass.
		byte[] labelInput;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
 
		// Build challenge
		boolean blockSeedMode = (flags.xorLeftHalf || flags.xorRightHalf || flags.blockMode);
		// Block-seed writers index pin[0], so a missing PIN becomes one empty segment.
		if (blockSeedMode && pin == null)
		{
			pin = new String[] { "" }; // PIN concatenation, pin should not be null
		}

		// Hash mode builds a field-separated message. The other modes write the seed first or mix
		// it into the PIN blocks.
		if (flags.hashMode)
		{
			writeDataFields(app, outDerivationCode, lcySeed, pin, out); 
		}
		else
		{
			// Plain mode writes the 8 seed bytes and then zeros the seed, leaving the written copy
			// as the only source for the transform.
			if (!blockSeedMode)
			{
				out.write(lcySeed, 0, 8);
				UtilitiesSDK.resetBytesArray(lcySeed);
			}
			else
			{
				// In HMAC mode the seed is written first, so later writers append their fields
				// after the 8-byte prefix that transformBlock skips.
				if (flags.hmacMode)
				{
					out.write(lcySeed, 0, 8);
					UtilitiesSDK.resetBytesArray(lcySeed);
				}

				if (flags.textMode)
				{
					writeTextFields(app, pin, out);
				}
				else
				{
					// Any other block-seed mode chains the PIN blocks into the seed.
					writeChainedBlocks(device, app, lcySeed, out, pin);
				}
			}
		}
		// Output generated final challenge.
		labelInput = out.toByteArray();

		// The derivation code is no longer needed once it has been written or mixed in.
		UtilitiesSDK.resetBytesArray(derivationCode);
		// biLabel false lets an application with a double key apply its final double encryption.
		transformBlock(device, app, lcySeed, labelInput, false);

		UtilitiesSDK.resetBytesArray(labelInput);	

		// Fold-XOR operation
		byte digit = seed.digit;
		// The transformed 8-byte value now sits in the first half of the token.
		byte[] responseData = lcySeed;

		StatusFlags flags2 = app.details;
		byte[] lcyResponse = responseData;

		// Folding XORs bytes 4..7 onto bytes 0..3.
		if (flags2.foldHalves)
		{
			lcyResponse[0] ^= lcyResponse[4];
			lcyResponse[1] ^= lcyResponse[5];
			lcyResponse[2] ^= lcyResponse[6];
			lcyResponse[3] ^= lcyResponse[7];
		}

		byte[] byteResult;

		// Display response
		if (app.tag == 2 && !(flags2.altFormatA || flags2.altFormatB))
		{
			// Tag 2 without alternate formats goes straight to decimal formatting, without
			// inserted digits.
			byteResult = formatDigits(app, responseData);
		}
		else if (flags2.dateMode)
		{
			// Date mode mixes the halves once more before formatting, and then permutes the
			// nibbles.
			lcyResponse[2] ^= lcyResponse[0];
			lcyResponse[3] ^= lcyResponse[1];
			lcyResponse[4] ^= lcyResponse[6];
			lcyResponse[5] ^= lcyResponse[7];
			byteResult = formatDigits(app, responseData);
			// For tag 2, formatted digits are shifted left by two bytes so the date layout lines
			// up with the other tags.
			if (app.tag == 2)
				System.arraycopy(byteResult,2,byteResult,0,8);
			// The date check digit is placed in byte 6, inside the range that permuteBytes
			// scrambles.
			byteResult[6] = digit;
			permuteBytes(byteResult);
		}
		else
		{
			// Non-date responses may then have their first positions replaced by the time digit
			// and the counter digit.
			byteResult = formatDigits(app, responseData);

			if (flags2.timeBased && (app.tag != 2 || flags2.altFormatA ) )
			{
				byte[] lcyResult = byteResult;
				DeviceState app2 = app;
				StatusFlags flags3 = app.details;
				byte timeDigit = digit;

				// Tag 1 holds nibbles, so the time digit takes the high nibble of byte 0; tag 0
				// and alternate tag 2 hold ASCII, so it takes character 0.
				if (app2.tag == 1)
				{
					lcyResult[0] = (byte) ((lcyResult[0] & 0x0F) + (timeDigit << 4));
				}
				else if (app2.tag == 0)
				{
					lcyResult[0] = (byte) (timeDigit + '0');
				}
				else if (app2.tag == 2 && flags3.altFormatA)
				{
					lcyResult[0] = (byte) Integer.toString(timeDigit).charAt(0);
				}
			}
			if (flags2.decimalOutput && (app.tag != 2 || flags2.altFormatB))
			{
				byte[] lcyResult = byteResult;
				DeviceState app2 = app;
				StatusFlags flags3 = app.details;
				// The counter digit is the last decimal digit of the stored counter: 1234 gives 4.
				byte counter = (byte) (app2.counter % 10);

				if (app2.tag == 1)
				{
					// Tag 1 puts the counter in the low nibble of byte 0, and the ASCII tags put
					// it in character 1.
					lcyResult[0] = (byte) ((lcyResult[0] & 0xf0) + counter);
				}
				else if (app2.tag == 0)
				{
					lcyResult[1] = (byte) (counter + '0');
				}
				else if (app2.tag == 2 && flags3.altFormatB)
				{
					lcyResult[1] = (byte) Integer.toString(counter).charAt(0);
				}
			}
		}			
		
		// Zeroes the token, which is also lcySeed and responseData; byteResult is a separate
		// array.
		UtilitiesSDK.resetBytesArray(responseData); 
		
		// ByteUtils doubles as the head and tail pair returned by splitResult.
		ByteUtils result = null;

		// Split result
		result = splitResult(app, byteResult);
		
		// Erase result array
		UtilitiesSDK.resetBytesArray(byteResult);

		// head is the response shown to the user and tail is the extra counter or time part.
		String result1 = result.head;
		String result2 = result.tail;

		// Append auth. check-digit
		result1 = applyChecksum(result1, authCheckDigit, app);

		// Append check-digit
		result1 = appendCheckDigit(app, result1);

		// Encode device state
		response = new GenerationResponse(0, device.state.serial, DataCodec.encode(device), 0, result1, result2);	
		
		// The response carries the serial, the re-encoded device with its updated counter, flags
		// and key, and the two result strings.
		return response;
		}
	
	/**
	 * Writes a text-mode challenge. First a NUL-terminated descriptor string built from the
	 * response length, output kind, alphabet letter, maximum PIN length and time step. Then an
	 * optional counter field, a 16-byte PIN block padded with zeros to 128 bytes, and an optional
	 * time tail.
	 */
	private static void writeTextFields(DeviceState app, String[] pin, ByteArrayOutputStream out)
	{
		StatusFlags flags = app.details;
		DeviceState device = app;
		StringBuffer labelBuff = new StringBuffer();
		byte[] buffer;

		StatusFlags flags2 = device.details;
		// The fixed label fragments are stored encoded and are decoded at run time.
		labelBuff.append(UtilitiesSDK.decodeHiddenString("22951A54294C7664BD77F5FD2FD956378E"));
		// The response length is written as decimal text without padding.
		labelBuff.append(device.responseLength);
		labelBuff.append(flags2.decimalOutput ? UtilitiesSDK.decodeHiddenString("57956544") : UtilitiesSDK.decodeHiddenString("5787"));
		// 'A' marks algorithm 1, and every other algorithm writes 'N'.
		labelBuff.append(flags2.algorithm == 1 ? 'A' : 'N');
		// The maximum PIN length is written as two digits, so 8 becomes "08".
		byte length = device.seedB[0];
		if (length < 10)
			labelBuff.append('0');
		labelBuff.append(length);
		if (flags2.timeBased)
		{
			long divisor = 0;

			// Time-step labels: an index above 7 gives 15 << (index%8) seconds, so 10 gives 60;
			// indexes 0 to 2 give 8, 16 or 32; anything else gives 0.
			long timeStepIndex = flags2.timeStepIndex;
			if (timeStepIndex > 7)
			{
				divisor = 15 << (int)(timeStepIndex % 8);
			}
			else if (timeStepIndex < 3)
			{
				divisor = 8L << (int)timeStepIndex;
			}

			String timeStep;
			// A zero step, one under a minute, and one of a minute or more each get their own
			// suffix; 60 is written as 1 followed by the minute suffix.
			if (divisor == 0)
			{
				timeStep = UtilitiesSDK.decodeHiddenString("52E977");
			}
			else if (divisor < 60)
			{
				timeStep = divisor + UtilitiesSDK.decodeHiddenString("3E");
			}
			else
			{
				timeStep = divisor / 60 + UtilitiesSDK.decodeHiddenString("20");
			}

			labelBuff.append(UtilitiesSDK.decodeHiddenString("4082"));
			labelBuff.append(timeStep);
		}

		String labelStr = labelBuff.toString();
		// Writes one byte per character, which assumes a single-byte encoding of the label.
		out.write(labelStr.getBytes(), 0, labelStr.length());
		// NUL terminator separating the label from the binary fields.
		out.write(0);

		//Append counter input if in INC Mode
		if (flags.decimalOutput)
		{
			// The counter field is 8 bytes: four zeros, then the low 32 bits big-endian.
			buffer = ByteUtils.longToBytes(device.counter);
			for (int i=0; i<4; i++) out.write(0);

			out.write(buffer, 0, 4);
		}

		// Only the first PIN value is used.
		String PIN_temp = pin[0];

		// Algorithm 0 treats the PIN as a decimal number, stores its hex form left-aligned in 16
		// bytes, and leaves an empty PIN as all zeros.
		if (flags.algorithm == 0)
		{
			if (PIN_temp.length() > 16)
			{
				buffer = null;
			}
			else if (PIN_temp.length() == 0)
			{
				buffer = new byte[16];
			}
			else
			{
				// Conversion example: "255" gives hex "FF", so the block starts 0xFF; "4096" gives
				// "1000", so it starts 0x10 0x00.
				BigInteger bigValue = new BigInteger(PIN_temp, 10);
				String hexStr = bigValue.toString(16).toUpperCase();
				// A one-digit hex value gets a leading zero, so "9" becomes byte 0x09.
				if (hexStr.length() == 1)
					hexStr = "0" + hexStr;
				// Odd lengths of three or more get a trailing zero: "256" gives "100", padded to
				// "1000", stored as 0x10 0x00.
				if (hexStr.length() % 2 != 0) 
					hexStr = hexStr + "0";
				byte[] tempout = UtilitiesSDK.hexaToBytes(hexStr);
				buffer = new byte[16];
				System.arraycopy(tempout, 0, buffer, 0, tempout.length);
			}
		}
		else
		{
			// Other algorithms copy the raw PIN bytes left-aligned, so the PIN must fit in 16
			// bytes.
			buffer = new byte[16];
			System.arraycopy(PIN_temp.getBytes(), 0, buffer, 0, PIN_temp.length());
		}

		// The PIN block plus the zeros written next come to 128 bytes.
		out.write(buffer, 0, buffer.length);

		// Add extra zeros for challenge to have a total length of 128 bytes
		for (int i=0; i<128 - buffer.length; i++) out.write(0);

		if (flags.timeBased)
		{
			// Add extra zeros for 32-bit block
			for (int i=0; i<4; i++) out.write(0);

			// The first four bytes of the challenge written so far are appended again after four
			// zero bytes.
			byte[] timeData = out.toByteArray();
			out.write(timeData, 0, 4);
		}
	}
	
	/**
	 * Writes a hash-mode challenge: optional time seed, counter and derivation code, then up to
	 * eight PIN fields separated by 0x00.
	 */
	private static void writeDataFields(DeviceState app, byte[] dt, byte[] lcySeed, String[] pin, ByteArrayOutputStream out)
	{
		StatusFlags flags = app.details;

		// Only the 8-byte time seed is written, even though the token is 16 bytes.
		if (flags.timeBased)
		{
			// Append TIME data
			out.write(lcySeed, 0, 8);
		}

		// Append counter input if in INC Mode
		if (flags.decimalOutput)
		{
			// The counter is 4 bytes big-endian.
			byte[] buffer = ByteUtils.longToBytes(app.counter);
			out.write(buffer, 0, 4);
			UtilitiesSDK.resetBytesArray(buffer);
		}
		// Right-half mode reserves 4 bytes for the derivation code and writes zeros when there is
		// none.
		if (flags.timeRightHalf)
		{
			if (dt != null)
			{
				out.write(dt, 0, dt.length);
			}
			else
			{	
				out.write(new byte[4], 0, 4);
			}
		}
		// Stops at the first empty field, after eight fields, or after app.mode fields, whichever
		// comes first. pin must hold at least that many entries.
		for (int i=0; i<8 && i<app.mode && pin[i].getBytes().length > 0; i++)
		{
			if (i != 0)
			{
				// Fields are separated by a 00 byte
				out.write(0);
			}
			out.write(pin[i].getBytes(), 0, pin[i].getBytes().length);
		}
	}
	
	/**
	 * Turns the PIN segments into 8-byte blocks XORed with the seed and writes them to out. In
	 * block mode bytes left over from one segment carry into the next. When chaining applies, the
	 * last written block is then mixed with a key-derived value.
	 */
	private static void writeChainedBlocks(DigipassActivator device, DeviceState app, byte[] lcySeed, ByteArrayOutputStream out, String[] pin)
	{
		StatusFlags flags = app.details;
		// leftOverData holds at most 7 bytes that did not fill a block; freeSpaceInLeftOverData is
		// how many of them are valid.
		byte[] leftOverData = new byte[8];
		int freeSpaceInLeftOverData = 0;

		for (int i=0; i<pin.length; i++)
		{
			String data = pin[i];

			// Empty segments after the first are skipped, but the first always produces at least
			// one block.
			if ( UtilitiesSDK.isNullOrEmpty(data) )
			{
				if (i != 0)
				{
					continue; // Empty splits can be skipped...
				}
				else
				{
					data = ""; // ... but at least an empty string shall be used.
				}
			}

			// Segments are upper-cased before their bytes are used.
			data = data.toUpperCase();
			byte[] dataBlock = new byte[32];

			if (flags.blockMode)
			{
				// Add previous blank block
				System.arraycopy(leftOverData, 0, dataBlock, 0, freeSpaceInLeftOverData);

				// Add data
				System.arraycopy(data.getBytes(), 0, dataBlock, freeSpaceInLeftOverData, data.length());
				// Leftover bytes, segment data and padding must fit in the 32-byte work block.
				int copiedData = freeSpaceInLeftOverData + data.length();

				// Set PAD bytes if needed                
				int paddedData;
				// Between non-empty segments, padLength zero bytes are written as separators.
				// After the last one, the data is padded to a multiple of 8 with the byte (padHigh
				// << 4) + padLow.
				if (i != (pin.length - 1) && !UtilitiesSDK.isNullOrEmpty(pin[i+1]))
				{
					for (paddedData=0; paddedData<flags.padLength; paddedData++)
					{
						dataBlock[paddedData + copiedData] = 0;
					}
				}
				else
				{
					// Example: five data bytes with pad nibbles 13 get three 0xDD bytes, making
					// one 8-byte block.
					for (paddedData=0; (paddedData+copiedData) % 8 != 0; paddedData++)
					{
						dataBlock[paddedData + copiedData] = (byte)((flags.padHigh << 4) + flags.padLow);
					}
					// An empty first segment with no leftover is replaced by one block of pad
					// nibbles, 0xDD when padLow is 13.
					if ( !flags.hmacMode && !flags.dateMode && (flags.encryptChain || flags.doubleEncrypt || !app.doubleKey)
							&& flags.chainBlocks && i == 0 && copiedData == 0)
					{
						for (int j=data.length(); j<16; j++)
						{
							if ((j&1) == 1)
								dataBlock[j >> 1] = (byte)(dataBlock[j >> 1] + flags.padLow);
							else
								dataBlock[j >> 1] = (byte) ((byte)flags.padLow << 4);
						}
						paddedData = 8;
					}
				}
				// Whole blocks are consumed below, and only the remainder is kept.
				int writtenBlocks = copiedData + paddedData;
				freeSpaceInLeftOverData = writtenBlocks % 8;

				// Each full block is XORed into lcySeed and written. Because lcySeed is zeroed
				// after every write, only the first block carries the seed; later blocks are
				// written as plain data.
				while (writtenBlocks >= 8)
				{
					for (int k=0; k<8; k++)
					{
						lcySeed[k] ^= dataBlock[k];
					}

					// Shift remaining data to the beginning
					for (int k=8; k<writtenBlocks; k++)
					{
						dataBlock[k - 8] = dataBlock[k];
					}
					writtenBlocks -= 8;
					out.write(lcySeed, 0, 8);

					// Erase result array
					UtilitiesSDK.resetBytesArray(lcySeed);
				}
				// Store left-over data if needed (Left-over data can be made of paddingBytes only)
				if (freeSpaceInLeftOverData != 0)
				{
					// After the loop, writtenBlocks equals the remainder, so exactly those bytes
					// are carried.
					System.arraycopy(dataBlock, 0, leftOverData, 0, writtenBlocks);
				}
				// If nothing has been written yet and nothing is pending, the seed alone is
				// written so the challenge is never empty.
				if ( (out.size() == 0) && (freeSpaceInLeftOverData == 0) )
				{
					out.write(lcySeed, 0, 8);

					// Erase result array
					UtilitiesSDK.resetBytesArray(lcySeed);
				}
			}
			else // !useBlockMode
			{
				// Outside block mode each segment becomes a 16-byte block according to the
				// algorithm, and one or both of its 8-byte halves is XORed into the seed.
				if (flags.xorLeftHalf || flags.xorRightHalf)
				{
					byte[] bytes = data.getBytes();
					byte[] blankBlock = new byte[16];

					switch ((int)flags.algorithm)
					{
					// Algorithm 0 packs hex characters left-aligned as nibbles and fills the rest
					// with padLow nibbles: "12" with padLow 13 gives 0x12 followed by seven 0xDD
					// bytes.
					case 0:
						for (int j=0; j<bytes.length; j++)
						{
							blankBlock[j >> 1] ^= hexNibble(bytes[j], j);
						}
						for (int j=bytes.length; j<16; j++)
						{
							blankBlock[j >> 1] ^= paddingByte(flags, j);
						}
						break;

					// Algorithm 1 keeps the low 6 bits of each character, so 'A' becomes 0x01, and
					// pads with padLow in both nibbles.
					case 1:						
						xorPadded(blankBlock, bytes, flags, (byte)(flags.padLow << 4));
						break;

					// Algorithm 2 pads with padLow OR '0', for example 0x3D when padLow is 13.
					case 2:						
						xorPadded(blankBlock, bytes, flags, (byte)'0');
						break;

					// Algorithm 3 right-aligns the nibbles: "12" gives seven 0xDD bytes followed
					// by 0x12.
					case 3:
						for (int j=0; j<(16 - bytes.length); j++)
						{
							blankBlock[j >> 1] ^= paddingByte(flags, j);
						}
						for(int j=(16 - bytes.length); j<16; j++)
						{
							blankBlock[j >> 1] ^= hexNibble(bytes[j - (16 - bytes.length)], j);
						}
						break;

					default:
						break;
					}
					dataBlock = blankBlock;
				}
				// The flags choose which half of the prepared block reaches the seed.
				if (flags.xorLeftHalf)
				{
					lcySeed[0] ^= dataBlock[0];
					lcySeed[1] ^= dataBlock[1];
					lcySeed[2] ^= dataBlock[2];
					lcySeed[3] ^= dataBlock[3];
				}

				if (flags.xorRightHalf)
				{
					lcySeed[4] ^= dataBlock[4];
					lcySeed[5] ^= dataBlock[5];
					lcySeed[6] ^= dataBlock[6];
					lcySeed[7] ^= dataBlock[7];
				}
				// Every segment produces exactly one 8-byte block in this mode.
				out.write(lcySeed, 0, 8);

				// Erase result array
				UtilitiesSDK.resetBytesArray(lcySeed);
			}
		} // for (pin)

		// Chained modes close the challenge by XORing a key-derived value into the final written
		// block.
		if (flags.chainBlocks && (flags.blockMode || flags.xorLeftHalf || flags.xorRightHalf) && 
				(flags.encryptChain || flags.doubleEncrypt || !app.doubleKey) ) 
		{
			// Equivalent of additional XOR with an empty input block
			byte[] emptyBlock = new byte[8];
			// Encrypts an all-zero block with the working key, using the same transform as the
			// main challenge.
			transformBlock(device, app, emptyBlock, emptyBlock, false);

			// The bit shifted out of the top decides the reduction below: a multiply by x in
			// GF(2^64) with constant 0x1B.
			byte msb = (byte) (emptyBlock[0] & 0x80);
			// left shift by one
			long emptyBlockLong = (((long)(emptyBlock[0] & 0xFF) << 56) +
					((long)(emptyBlock[1] & 0xFF) << 48) +
					((long)(emptyBlock[2] & 0xFF) << 40) +
					((long)(emptyBlock[3] & 0xFF) << 32) +
					((long)(emptyBlock[4] & 0xFF) << 24) +
					((long)(emptyBlock[5] & 0xFF) << 16) +
					((long)(emptyBlock[6] & 0xFF) << 8) +
					(emptyBlock[7] & 0xFF)) << 1;
			// Splits the shifted 64-bit value back into 8 big-endian bytes.
			emptyBlock[0] = (byte) (emptyBlockLong >> 56);
			emptyBlock[1] = (byte) (emptyBlockLong >> 48);
			emptyBlock[2] = (byte) (emptyBlockLong >> 40);
			emptyBlock[3] = (byte) (emptyBlockLong >> 32);
			emptyBlock[4] = (byte) (emptyBlockLong >> 24);
			emptyBlock[5] = (byte) (emptyBlockLong >> 16);
			emptyBlock[6] = (byte) (emptyBlockLong >> 8);
			emptyBlock[7] = (byte) (emptyBlockLong >> 0);
			
			if (msb != 0)
			{
				// XOR with 0x1B if msb is one.
				emptyBlock[7] ^= 0x1B;
			}
			// Rewrites the stream with its last 8 bytes XORed with the doubled value; at least 8
			// bytes must have been written.
			byte[] lastChunk = out.toByteArray();	
			byte[] lastBlocks = new byte[8];
			System.arraycopy(lastChunk, lastChunk.length - 8, lastBlocks, 0, 8);
			xorFold(lastBlocks, emptyBlock, 0, 8);

			out.reset();
			out.write(lastChunk, 0, (lastChunk.length - 8));
			out.write(lastBlocks, 0, 8);
		}
	}
	
	/**
	 * Converts a hex character to its nibble value, placed high for even j and low for odd j. '7'
	 * at an odd position gives 0x07, and 'B' at an even position gives 0xB0.
	 */
	private static byte hexNibble(byte c, int j)
	{
		int sub = c > '9' ? 'A' - 10 : '0';
		return ( (j & 1) != 0 ? (byte) (c - sub) : (byte) ((c - sub) << 4) );
	}
	
	/**
	 * Pad nibble for position i, high for even and low for odd, so two positions XORed together
	 * form one full pad byte.
	 */
	private static byte paddingByte(StatusFlags flags, int i)
	{
		return ((i&1) == 0 ? (byte)(flags.padLow << 4) : (byte) flags.padLow);
	}
	
	/**
	 * XORs the low 6 bits of up to 8 input bytes into out, then fills any remaining bytes up to 8
	 * with padLow OR fillBlocks.
	 */
	private static void xorPadded(byte[] out, byte[] in, StatusFlags flags, byte fillBlocks)
	{
		for (int i=0; i<in.length; i++)
		{
			out[i] ^= (byte)(in[i] & 0x3f);
			if (i == 7)
			{
				break; // Max. length is 8 bytes
			}
		}
		// Inputs of 8 bytes or more leave no room for padding, so this loop does not run.
		for (int i=in.length; i<8; i++)
		{
			out[i] ^= (byte) (flags.padLow | fillBlocks);
		}
	}
	
	/**
	 * Transforms labelInput into lcySeed under the application's working key. Hash mode writes a
	 * 32-bit digest sum to lcySeed[4..7]. HMAC mode writes a truncated 31-bit value to
	 * lcySeed[4..7]. Block mode runs a chained cipher over 8-byte chunks. biLabel true suppresses
	 * the double-key final encryption.
	 */
	private static void transformBlock(DigipassActivator device, DeviceState app, byte[] lcySeed, byte[] labelInput, boolean biLabel)
	{
		StatusFlags flags = app.details;

		// Initialization
		byte[] currentValue = device.state.keyA;
		// Key selection must match validateRequest, which wrote the decrypted working key into
		// this same array.
		if (app.locked)
		{
			currentValue = device.state.keyC;
		}
		else if (app.kind == 100)
		{
			currentValue = device.state.keyE;
		}

		// Hash mode returns early and skips the final encryption step.
		if (flags.hashMode)
		{
			byte[] result;
			byte[] labelInputAugmented;
			byte[] encKey16 = currentValue;
			byte[] inData64 = labelInput;
			byte[] inoutData16 = lcySeed;

			// Create an array of at least 32 bytes
			int totalLength = encKey16.length + inData64.length;
			// Key plus input is zero-padded to at least 32 bytes before hashing.
			if (totalLength < 32)
			{
				totalLength = 32;
			}

			labelInputAugmented = new byte[totalLength];

			System.arraycopy(encKey16, 0, labelInputAugmented, 0, encKey16.length);
			System.arraycopy(inData64, 0, labelInputAugmented, encKey16.length, inData64.length);

			// The type 4 hash must return at least 32 bytes.
			result = UtilitiesSDK.hash((byte) 4, labelInputAugmented).getOutputData();
			UtilitiesSDK.resetBytesArray(labelInputAugmented);

			byte[] resultAsNumber = new byte[4];

			byte[] encKey16Temp_32 = new byte[32];
			System.arraycopy(result, 0, encKey16Temp_32, 0, 32);

			// The digest is read as eight big-endian 32-bit words and summed. Only the low 32 bits
			// are kept, and those are the same whether each word is read signed or unsigned.
			long n3 = 0;
			n3 = (int)(encKey16Temp_32[0] & 0xFF);
			n3 = (int)(n3 << 8) | (int)(encKey16Temp_32[1] & 0xFF);
			n3 = (int)(n3 << 8) | (int)(encKey16Temp_32[2] & 0xFF);
			n3 = (int)(n3 << 8) | (int)(encKey16Temp_32[3] & 0xFF);
			long n4 = 0;
			n4 = (int)(encKey16Temp_32[4] & 0xFF);
			n4 = (int)(n4 << 8) | (int)(encKey16Temp_32[5] & 0xFF);
			n4 = (int)(n4 << 8) | (int)(encKey16Temp_32[6] & 0xFF);
			n4 = (int)(n4 << 8) | (int)(encKey16Temp_32[7] & 0xFF);
			long n5 = 0;
			n5 = (int)(encKey16Temp_32[8] & 0xFF);
			n5 = (int)(n5 << 8) | (int)(encKey16Temp_32[9] & 0xFF);
			n5 = (int)(n5 << 8) | (int)(encKey16Temp_32[10] & 0xFF);
			n5 = (int)(n5 << 8) | (int)(encKey16Temp_32[11] & 0xFF);
			long n6 = 0;
			n6 = (int)(encKey16Temp_32[12] & 0xFF);
			n6 = (int)(n6 << 8) | (int)(encKey16Temp_32[13] & 0xFF);
			n6 = (int)(n6 << 8) | (int)(encKey16Temp_32[14] & 0xFF);
			n6 = (int)(n6 << 8) | (int)(encKey16Temp_32[15] & 0xFF);
			long n7 = 0;
			n7 = (int)(encKey16Temp_32[16] & 0xFF);
			n7 = (int)(n7 << 8) | (int)(encKey16Temp_32[17] & 0xFF);
			n7 = (int)(n7 << 8) | (int)(encKey16Temp_32[18] & 0xFF);
			n7 = (int)(n7 << 8) | (int)(encKey16Temp_32[19] & 0xFF);
			long n8 = 0;
			n8 = (int) (encKey16Temp_32[20] & 0xFF);
			n8 = (int) (n8 << 8) | (int)(encKey16Temp_32[21] & 0xFF);
			n8 = (int) (n8 << 8) | (int) (encKey16Temp_32[22] & 0xFF);
			n8 = (int) (n8 << 8) | (int) (encKey16Temp_32[23] & 0xFF);
			long n9 = 0;
			n9 = (int)(encKey16Temp_32[24] & 0xFF);
			n9 = (int)(n9 << 8) | (int)(encKey16Temp_32[25] & 0xFF);
			n9 = (int)(n9 << 8) | (int)(encKey16Temp_32[26] & 0xFF);
			n9 = (int)(n9 << 8) | (int)(encKey16Temp_32[27] & 0xFF);
			long n10 = 0;
			n10 = (int) (encKey16Temp_32[28] & 0xFF);
			n10 = (int)(n10 << 8) | (int)(encKey16Temp_32[29] & 0xFF);
			n10 = (int)(n10 << 8) | (int)(encKey16Temp_32[30] & 0xFF);
			n10 = (int)(n10 << 8) | (int)(encKey16Temp_32[31] & 0xFF);

			byte[] longAsBytes = ByteUtils.longToBytes(n3 + n4 + n5 + n6 + n7 + n8 + n9 + n10);
			System.arraycopy(longAsBytes, 0, resultAsNumber, 0, 4);

			UtilitiesSDK.resetBytesArray(encKey16Temp_32);
			UtilitiesSDK.resetBytesArray(longAsBytes);
			UtilitiesSDK.resetBytesArray(result);
			// The seed is cleared, so only bytes 4..7 carry the sum and bytes 0..3 are zero.
			UtilitiesSDK.resetBytesArray(inoutData16);

			System.arraycopy(resultAsNumber, 0, inoutData16, 4, 4);
			UtilitiesSDK.resetBytesArray(resultAsNumber);
			return;
		}
		else if (flags.hmacMode)
		{
			byte[] result;
			byte[] key;
			byte[] encKey16 = currentValue;
			byte[] inData64 = labelInput;

			// An 8-byte input gives an 8-byte HMAC key of four zeros followed by the input's first
			// four bytes. Longer inputs use everything after their 8-byte seed prefix.
			if (inData64.length == 8)
			{
				key = new byte[8];
				System.arraycopy(inData64, 0, key, 4, 4);
			}
			else
			{
				key = new byte[inData64.length - 8];
				System.arraycopy(inData64, 8, key, 0, key.length);
			}
			// The message is 4 seed bytes followed by the working key, which must not exceed 16
			// bytes.
			byte[] inputData20 = new byte[20];

			System.arraycopy(lcySeed, 4, inputData20, 0, 4);

			System.arraycopy(encKey16, 0, inputData20, 4, encKey16.length);

			// The type 2 HMAC must return at least 20 bytes, since byte 19 is read.
			result =  UtilitiesSDK.hmac((byte) 2, key, inputData20).getOutputData();
			UtilitiesSDK.resetBytesArray(lcySeed);

			// The offset is 0..15, for example low nibble 0xA selects bytes 10..13.
			int pos = result[19] & 0x0F;

			// Dynamic truncation: 4 bytes taken at the offset given by the last nibble
			System.arraycopy(result, pos, lcySeed, 4, 4);

			// The first byte is masked so the value is read as an unsigned integer.
			lcySeed[4] &= 0x7F;

			UtilitiesSDK.resetBytesArray(inputData20);
		}
		else // hasBlockMode
		{
			// Encode data with key
			System.arraycopy(labelInput, 0, lcySeed, 0, 8);

			// Chained encryption over 8-byte chunks: encrypt, XOR the next chunk, encrypt again. A
			// 24-byte input is encrypted three times. The input length must be a multiple of 8,
			// since each fold reads a full 8 bytes.
			for (int i=8; i<=labelInput.length; i += 8)
			{
				// encryptChain encrypts the state doubled to 16 bytes under the full key and XORs
				// the two output halves together.
				if (flags.encryptChain)
				{
					byte[] keyBuffer = currentValue;
					byte[] inoutDataBuffer = lcySeed;
					byte[] resultBuffer = new byte[16];
					System.arraycopy(inoutDataBuffer, 0, resultBuffer, 0, 8);
					System.arraycopy(inoutDataBuffer, 0, resultBuffer, 8, 8);
					byte[] encryptedData = UtilitiesSDK.encrypt((byte) 3, (byte) 2, keyBuffer, null, resultBuffer).getOutputData();
					
					for (int j=0; j<8; j++)
					{
						lcySeed[j] = (byte) ( encryptedData[j] ^ encryptedData[j + 8] );
					}
				}
				else
				{
					// Otherwise the single-key cipher uses the first 8 key bytes, optionally
					// followed by the decrypt-then-encrypt step.
					encryptSingle(lcySeed, currentValue);

					if (flags.doubleEncrypt)
					{
						encryptDouble(lcySeed, currentValue);
					}
				}

				// No fold after the last chunk, so the result is the final encryption.
				if (i < labelInput.length)
				{
					// Fold input (prepare next chunk of operations)
					xorFold(lcySeed, labelInput, i, 8);
				}
			}
		}
		
		// Encode result
		if (flags.doubleEncrypt || flags.encryptChain || flags.hmacMode)
		{
			// Nothing to do.
		}
		else if ( app.doubleKey && !biLabel)
		{
			// Double-key applications get a final decrypt-then-encrypt unless biLabel is set.
			encryptDouble(lcySeed, currentValue);
		}
		else if (flags.finalEncrypt)
		{
			// Otherwise finalEncrypt adds one more single encryption.
			encryptSingle(lcySeed, currentValue);
		}
	}

	// Encrypts the first 8 bytes of data with the first half of the key
	private static void encryptSingle(byte[] data, byte[] key)
	{
		// Only 8 key bytes and 8 data bytes are used; the encrypted output is copied back over the
		// start of data.
		byte[] encKey8 = ByteUtils.copyRange(key, 0, 8);
		byte[] encData8;
		if (data.length == 16)
		{
			encData8 = ByteUtils.copyRange(data, 0, data.length / 2);
		}
		else
		{
			encData8 = new byte[8];
			System.arraycopy(data, 0, encData8, 0, 8);
		}
		byte[] encryptedData = UtilitiesSDK.encrypt((byte) 1, (byte) 2, encKey8, null, encData8).getOutputData();
		System.arraycopy(encryptedData, 0, data, 0, encryptedData.length);
		UtilitiesSDK.resetBytesArray(encKey8);
	}

	// Decrypts the first 8 bytes of data with the second half of the key, then encrypts them with the first half
	private static void encryptDouble(byte[] data, byte[] key)
	{
		// Key bytes 8..15 decrypt and bytes 0..7 encrypt, so the key must be at least 16 bytes.
		byte[] encKey8 = ByteUtils.copyRange(key, 0, 8);
		byte[] decKey8 = ByteUtils.copyRange(key, 8, 8);
		byte[] encData8;
		if (data.length == 16)
		{
			encData8 = ByteUtils.copyRange(data, 0, data.length / 2);
		}
		else
		{
			encData8 = new byte[8];
			System.arraycopy(data, 0, encData8, 0, 8);
		}
		byte[] tempData = UtilitiesSDK.decrypt((byte) 1, (byte) 2, decKey8, null, encData8).getOutputData();
		byte[] encryptedData = UtilitiesSDK.encrypt((byte) 1, (byte) 2, encKey8, null, tempData).getOutputData();
		System.arraycopy(encryptedData, 0, data, 0, encryptedData.length);
		UtilitiesSDK.resetBytesArray(encKey8);
		UtilitiesSDK.resetBytesArray(decKey8);
	}
	
	/**
	 * Renders the transformed token for display. Tag 0 gives 16 ASCII decimal digits, tag 1 the
	 * raw 8 bytes, and tag 2 a decimal rendering, as ASCII or packed into 8 bytes. Other tags get
	 * 16 zero bytes.
	 */
	private static byte[] formatDigits(DeviceState app, byte[] responseData)
	{
		StatusFlags flags = app.details;
		byte[] processedBuffer = new byte[16];

		if (app.tag == 0)
		{
			// Tag 0 reduces each nibble of 10 or more by the shift, in place on responseData: 0xB3
			// becomes 0x13 normally, or 0x53 in date mode where the shift is 6.
			int shift = flags.dateMode ? 0x06 : 0x0A;
			byte[] b = responseData;
			for (int i=0; i<8; i++)
			{
				if ((b[i] & 0xFF) >= 0xA0)
					b[i] -= shift << 4;
				if ((b[i] & 0x0F) >= 0x0A)
					b[i] -= shift;
			}
			// Each byte then becomes two ASCII digits, high nibble first.
			for (int j=0; j<8; j++)
			{
				processedBuffer[j << 1] = (byte)(((responseData[j] >> 4) & 0x0F) + '0');
				processedBuffer[(j << 1) + 1] = (byte)((responseData[j] & 0x0F) + '0');
			}
		}
		else if (app.tag == 2)
		{	
			// Uses the first half of the data, 8 bytes of a 16-byte token, which must be a
			// multiple of 4 bytes.
			byte[] truncatedResult = ByteUtils.copyRange(responseData, 0, responseData.length / 2);
			if ( (truncatedResult.length % 4) != 0 )
				throw new IllegalArgumentException(UtilitiesSDK.decodeHiddenString("2FAF3C70775D2D5E8042DCF011E4647283CE6E67D4AD87DCCDF14F3558F22A0C95C8AB8A"));

			String hexStr = UtilitiesSDK.bytesToHexa(truncatedResult);
			StringBuffer resultSB = new StringBuffer();

			for (int i=0; i<hexStr.length(); i += 8)
			{
				// Each 4-byte big-endian chunk is read unsigned and padded to 10 decimal digits:
				// 0x000000FF gives "0000000255".
				String tempStr = Long.toString(Long.parseLong(hexStr.substring(i, i+8), 16));
				for (int j=0; j<(10 - tempStr.length()); j++)
				{
					resultSB.append('0');
				}
				resultSB.append(tempStr);
			}
			// Two chunks give 20 digits; dropping the first 4 leaves 16.
			hexStr = resultSB.toString().substring(4);

			// Alternate formats keep the 16 digits as ASCII, and the default packs them into 8
			// bytes, two digits per byte.
			if (flags.altFormatB || flags.altFormatA)
			{
				System.arraycopy(hexStr.getBytes(), 0, processedBuffer, 0, 16);
			}
			else
			{
				processedBuffer = new byte[8];
				System.arraycopy(UtilitiesSDK.hexaToBytes(hexStr), 0, processedBuffer, 0, 8);
			}
		}
		else if (app.tag == 1)
		{
			// Tag 1 keeps the raw bytes for hex display.
			System.arraycopy(responseData, 0, processedBuffer, 0, 8);
		}

		return processedBuffer;
	}
	
	/**
	 * Scrambles bytes 4..6 in six rounds. Each round maps every byte through substitutionTable,
	 * indexed by its unsigned value, then rotates the 24-bit group right by one nibble. Bytes
	 * outside 4..6 are untouched.
	 */
	private static void permuteBytes(byte[] result)
	{
		byte[] bbuffer = new byte[2];

		for (int j=0; j<6; j++)
		{
			for (int i=0; i<3; i++)
			{
				bbuffer[0] = (byte)((result[i + 4] & 0xF0) >> 4);
				bbuffer[1] = (byte)(result[i + 4] & 0x0F);

				// The index rebuilt from the two nibbles equals the unsigned byte value, 0..255.
				result[i + 4] = (byte) substitutionTable[(bbuffer[0] << 4) + bbuffer[1]];
			}

			// Rotate bytes 4 to 6 by 4 bits to the right.
			byte m7 = (byte) (result[6] & 0x0F);
			result[6] = (byte) (((result[5] & 0x0F) << 4) + ((result[6] & 0xF0) >> 4));
			result[5] = (byte) (((result[4] & 0x0F) << 4) + ((result[5] & 0xF0) >> 4));
			result[4] = (byte) ((m7 << 4) + ((result[4] & 0xF0) >> 4));
		}
	}
	
	/**
	 * Cuts the formatted result to responseLength + offset characters and splits it into the
	 * response (head) and the counter or time part (tail).
	 */
	private static ByteUtils splitResult(DeviceState app, byte[] result)
	{
		StatusFlags flags = app.details;
		int totalOutputSize, outputSize, counterSize;
		outputSize = app.responseLength;
		counterSize = app.offset;
		totalOutputSize = outputSize + counterSize;
		
		// Tag 1 renders bytes as uppercase hex, two characters each, except in date mode where a
		// value below 0x10 yields a single character.
		if (app.tag == 1)
		{
			StringBuffer resultSB = new StringBuffer();
			for (int i=0; i<result.length; i++)
			{
				String tempHexa = Integer.toHexString(0xFF & result[i]);
				if (flags.dateMode || tempHexa.length() != 1 )
					resultSB.append(tempHexa);
				else
					resultSB.append('0').append(tempHexa);
			}
			String hexa = resultSB.toString().toUpperCase();
			// Date mode takes the characters just before position 14 when the total is under 14. A
			// total of 8 uses characters 6..13, and other cases use the leading characters.
			if (flags.dateMode && totalOutputSize < (byte)0x0E)
			{	
				hexa = hexa.substring( (byte)0x0E - totalOutputSize, (byte)0x0E );
			}
			else
			{
				hexa = hexa.substring(0,totalOutputSize);
			}
			return splitByDigits(app, hexa);
		}
		else if (app.tag == 0)
		{
			String resultStr;
			// Tag 0 applies the same date-mode rule directly to the ASCII digit bytes.
			if (flags.dateMode && totalOutputSize < (byte)0x0E)
				resultStr = new String(result, (byte)0x0E - totalOutputSize, totalOutputSize);
			else
				resultStr = new String(result, 0, totalOutputSize);
			return splitByDigits(app, resultStr);
		}
		else
		{
			String resultStr;
			String tailStr;
			String headStr;
			totalOutputSize = app.responseLength + app.offset;
			if (flags.altFormatB || flags.altFormatA)
			{
				// Alternate tag 2 formats hold ASCII digits. Date mode puts the counter part
				// first, and other modes put the response first.
				resultStr = new String(result, 0, totalOutputSize);
				if (flags.dateMode)
				{
					tailStr = resultStr.substring(0, counterSize);
					headStr = resultStr.substring(counterSize);
				}
				else
				{
					headStr = resultStr.substring(0, outputSize);
					tailStr = resultStr.substring(outputSize);
				}
			}
			else
			{
				// Packed tag 2 output is rendered as hex and keeps the last total characters, with
				// the counter part first.
				resultStr = UtilitiesSDK.bytesToHexa(result);
				resultStr = resultStr.substring(resultStr.length() - totalOutputSize);
				tailStr = resultStr.substring(0, counterSize);
				headStr = resultStr.substring(counterSize);
			}
			return new ByteUtils(headStr, tailStr);
		}
	}
	
	/**
	 * Splits the text at a fixed length. Non-date mode gives the first responseLength characters
	 * as the response, so with length 6, "12345678" gives "123456" and "78". Date mode gives the
	 * characters after the first offset as the response.
	 */
	private static ByteUtils splitByDigits(DeviceState app, String resultStr)
	{
		StatusFlags flags = app.details;
		String tailStr;
		String headStr;
		int outputSize = app.responseLength, counterSize = app.offset;
		
		if (flags.dateMode)
		{
			headStr = resultStr.substring(0, counterSize);
			tailStr = resultStr.substring(counterSize);
		}
		else
		{
			tailStr = resultStr.substring(0, outputSize);
			headStr = resultStr.substring(outputSize);
		}

		// The locals are named opposite to the constructor parameters: the first argument always
		// becomes head, the response part.
		return new ByteUtils(tailStr, headStr);
	}
	
	/**
	 * Appends a check digit computed over the response characters when the application is flagged.
	 * Tags other than 1 append a decimal digit, and tag 1 appends an uppercase hex digit.
	 */
	private static String appendCheckDigit(DeviceState app, String value)
	{
		if (app.flagged)
		{
			boolean decimalOperation = app.tag != 1;
			byte[] inputs = value.getBytes();
			// The check digit comes back as an ASCII character, such as '7' for seven.
			byte checkDigit = DigipassActivator.computeCheckDigit(inputs, inputs.length, decimalOperation);

			if (decimalOperation)
				value = value + (checkDigit - '0'); // output is ASCII("0"->"9")
			else
			{
				// For hex output the ASCII digit is turned into its nibble value and back into one
				// uppercase hex character.
				checkDigit = ByteUtils.hexNibble(checkDigit);
				value = value + Integer.toHexString(checkDigit).toUpperCase();
			}
		}
		return value;
	}

	/**
	 * Replaces character 2 of the response with a checksum. It sums the hex values of every other
	 * character plus the auth check-digit, modulo 10 for tags 0 and 2 or 16 otherwise. Example:
	 * "123456" with digit 4 gives 1+2+4+5+6+4 = 22, so "122456". The response must have at least
	 * three characters.
	 */
	private static String applyChecksum(String startValue, byte checkDigit, DeviceState app)
	{
		if (!app.details.checkDigit)
		{
			return startValue;
		}
		int sum = 0;
		
		for (int i=0; i<startValue.length(); i++)
		{
			if (i == 2)
				continue;
			sum += Integer.parseInt(startValue.substring(i,i + 1), 16);
		}
		sum += checkDigit;

		// For tag 1 a result of 10 to 15 becomes 'A' to 'F'.
		int temp = app.tag == 0 || app.tag == 2 ? sum % 10 : sum % 16; 
		return startValue.substring(0,2) + Integer.toHexString(temp).toUpperCase() + startValue.substring(3, startValue.length());
	}
	
	/**
	 * Produces a derivation code. It validates like generate with the PIN as a normal PIN, checks
	 * that the application allows derivation and that a challenge is present, builds a response in
	 * derivation mode, and mixes it with a second code. Error handling and the encode-then-reset
	 * order match generate.
	 */
	public static GenerateDerivationCodeResponse generateDerivationCode(byte[] encodedDevice, byte[] checkDigitRef, long timeDriftNormal, int AppIDPos, byte[] responseKey, int responseKeySize, byte[] decodedChallenge,  boolean useSecureChannel,String PIN, String encryptedChallenge)
	{
		try
		{
			DigipassResponder.checkLengths(responseKey, responseKeySize);
			
			// A null PIN is passed as an empty normal PIN, so it only passes when the minimum PIN
			// length is zero.
			String wrappedPIN = PIN == null ? "" : PIN;  

			 /*** STEP 1: AUTHENTICATION ***/
			GenerationResult validationResponse = validateRequest(
					encodedDevice, checkDigitRef, AppIDPos, 
					responseKey, responseKeySize, decodedChallenge, useSecureChannel,
					wrappedPIN, true, null, false, null, false, encryptedChallenge, (byte)0, false);

			if (validationResponse.getReturnCode() != 0)
			{
				GenerateDerivationCodeResponse failedResponse = buildDerivationResponse(validationResponse.getReturnCode(), validationResponse.device, null, validationResponse.attemptLeft);
				validationResponse.device.resetSecrets();
				return failedResponse;
			}

			DigipassActivator device = validationResponse.device;
			DeviceState app = device.getApplication(AppIDPos);
			// The derivability check depends on the lock state of the application; failure gives
			// -4063.
			if (!DigipassActivator.hasDerivableApplication(device, app.locked))
			{
				validationResponse.device.resetSecrets();
				return buildDerivationResponse(-4063, device, null, 0);
			}

			// Disabled application type
			byte appType = DigipassActivator.getApplicationType(app);
			// Application type 5, and type 3 with more than one split field, are also refused with
			// -4063.
			if (appType == 5 || (appType == 3 && app.mode > 1))
			{
				validationResponse.device.resetSecrets();
				return buildDerivationResponse(-4063, device, null, 0);
			}

			// Check challenge
			if (UtilitiesSDK.isNullOrEmpty(encryptedChallenge))
			{
				validationResponse.device.resetSecrets();
				return buildDerivationResponse(-4064, device, null, 0); 
			}

			// true selects the derivation path in deriveTokenCode, and the auth check-digit is
			// fixed at 0.
			GenerationResponse response = buildResponse(device, AppIDPos, validationResponse.values, encryptedChallenge, timeDriftNormal, true, (byte) 0);
			String finalResponse = null;
			if (validationResponse.getReturnCode() == 0)
			{
				// The mixed code replaces the plain response, and the derivationUsed mark is set
				// before the device is encoded, so it is persisted.
				finalResponse = mixCodes(device, AppIDPos, response.getResponse(), encryptedChallenge);
				device.state.derivationUsed = true;
			}
			GenerateDerivationCodeResponse derivationResponse = buildDerivationResponse(
							validationResponse.getReturnCode(), device, finalResponse, 0);
			validationResponse.device.resetSecrets();

			return derivationResponse;
		}
		catch (ErrorCodeException ex)
		{
			return new GenerateDerivationCodeResponse(ex.getErrorCode());
		}
		catch (Exception ex)
		{
			return new GenerateDerivationCodeResponse(-4999, ex);
		}
	}

	/**
	 * Packs a result code, serial, re-encoded device, retry count and optional code. The device
	 * must be non-null.
	 */
	private static GenerateDerivationCodeResponse buildDerivationResponse(int errorCode, DigipassActivator device, String finalResponse, int retryCount)
	{
		return new GenerateDerivationCodeResponse(
				errorCode, 
				device.state.serial,
				DataCodec.encode(device),
				retryCount, 
				finalResponse);
	}

	/**
	 * Prepends one digit per digit of a second derived code to the response. Each new digit is
	 * (secondary digit + response digit at the same position, wrapping) mod 10, and a fresh check
	 * digit is then appended.
	 */
	private static String mixCodes(DigipassActivator device, int applicationId, String response, String challenge)
	{
		DeviceState app = device.getApplication(applicationId);

		// The derived code must be exactly 4 bytes and is read unsigned, then written in decimal.
		String secondaryResponse = Long.toString(ByteUtils.bytesToLong(DigipassActivator.deriveTokenCode(device, app, challenge, true)));
		// Left-pads with zeros to config.digitCount when that is set, so "987" becomes "00987"
		// with 5 digits.
		int missingDigits = device.config.digitCount - secondaryResponse.length();
		if ((device.config.digitCount != 0) && (missingDigits > 0))
		{
			for (int i=0; i<missingDigits; i++)
				secondaryResponse = "0" + secondaryResponse;
		}
		String ending = "";
		// A trailing check digit, if present, is excluded from the positions that are mixed and
		// copied.
		int offset = app.flagged ? response.length() - 1 : response.length();

		for (int i=0; i<secondaryResponse.length(); i++)
		{
			// Positions past the end wrap, so with 6 usable response digits position 7 reuses
			// digit 1.
			int tempPos = i < offset ? i : i % offset;
			String temp = response.substring(tempPos, tempPos + 1);
			int modulo = app.tag == 1 ? Integer.parseInt(temp, 16) : Integer.parseInt(temp);
			// Example: response "123456" and secondary "987" give (9+1), (8+2), (7+3) mod 10 =
			// "000", and then "000123456". Tag 1 reads the response digits as hex, so 'B' counts
			// as 11.
			ending = ending + ( (secondaryResponse.charAt(i) - '0' + modulo) % 10 );
		}
		// The result is the mixed digits, then the response without its old check digit, then a
		// newly computed check digit.
		return appendCheckDigit(app, ending + response.substring(0, offset));
	}
	
	/**
	 * Validation outcome: a result code, the decoded device (set on every return path shown), the
	 * derived PIN or data values, and the attempts left, which are non-zero only when passed
	 * through from checkResponse.
	 */
	public static final class GenerationResult extends DigipassResponse
	{
		DigipassActivator device;
		String[] values;
		int attemptLeft;

		public GenerationResult(int returnCode, DigipassActivator device, String[] values, int attemptLeft)
		{
			super(returnCode);
			this.device = device;
			this.values = values;
			this.attemptLeft = attemptLeft;
		}
	}

	/**
	 * Pairs the 16-byte token with its time or date digit. The array is stored by reference, so
	 * zeroing it through any alias clears the seed.
	 */
	public static final class SeedState
	{
		byte[] bytes;
		byte digit;

		public SeedState(byte[] bytes, byte digit)
		{
			this.bytes = bytes;
			this.digit = digit;
		}
	}

	/**
	 * Holds the head and tail strings returned by splitResult, together with static byte and
	 * string helpers.
	 */
	public static final class ByteUtils
	{
		String head;       
		String tail;

		public ByteUtils(String head, String tail)
		{
			this.head = head;
			this.tail = tail;
		}
		
	    /**
	     * Returns 0..15 for a hex character of either case and -1 for anything else.
	     */
	    public static byte hexNibble(byte ch)
	    {
	        byte result = -1;
	        if (ch >= '0' && ch <= '9')
	        {
	            result = (byte)(ch - '0');
	        }
	        else if (ch >= 'a' && ch <= 'f')
	        {
	            result = (byte)(ch - 'a' + 10);
	        }
	        else if (ch >= 'A' && ch <= 'F')
	        {
	            result = (byte)(ch - 'A' + 10);
	        }
	        return result;
	    }
	    
	    /**
	     * Converts a decimal string to uppercase hex in 10-digit groups from the right. Each full
	     * group becomes 8 hex characters, and any leading remainder is converted without padding.
	     * "12345678901" gives "1" followed by "8BD03835".
	     */
	    public static String encodeDecimal(String input)
	    {
	        StringBuffer outputSB = new StringBuffer();
	        for (int i = 0; i < input.length() / 10; i++)
	        {
	            // Each group is inserted before those already written, so more significant groups
	            // end up on the left.
	            String temp = toHexChars(Long.parseLong(input.substring(input.length() - 10 * (i + 1), input.length() - 10 * (i + 1) + 10)));
	            int j;
	            for (j = 0; j < 8 - temp.length(); j++)
	                outputSB.insert(0, '0');
	            outputSB.insert(j, temp);
	        }
	        int x = input.length() % 10;
	        if (x != 0)
	            outputSB.insert(0, toHexChars(Long.parseLong(input.substring(0, x))));
	        return outputSB.toString();
	    }
	    
	    /**
	     * Reads exactly four bytes as an unsigned big-endian value; a null array or any other
	     * length throws IllegalArgumentException.
	     */
	    public static long bytesToLong(byte[] input)
	    {
	        if (input == null)
	            throw new IllegalArgumentException(UtilitiesSDK.decodeHiddenString("2FAF3C70775D2D5E8042DCF01FF07968CCD82B2585AD8BD0D5F8"));
	        if (input.length != 4)
	            throw new IllegalArgumentException(UtilitiesSDK.decodeHiddenString("2FAF3C70775D2D5E8042DCF00FF86D6383C17E3494AD87C099A0"));
	        return ((((long)input[0] & 0xff) << 24)
	              + (((long)input[1] & 0xff) << 16)
	              + (((long)input[2] & 0xff) << 8)
	              + ((long)input[3] & 0xff));
	    }
	    
	    /**
	     * Keeps only the low 32 bits, big-endian: 2^32 + 1 gives {0, 0, 0, 1}.
	     */
	    public static byte[] longToBytes(long longVal)
	    {
	        byte[] b = new byte[4];
	        b[0] = (byte) (longVal >> 24);
	        b[1] = (byte) (longVal >> 16);
	        b[2] = (byte) (longVal >> 8);
	        b[3] = (byte) (longVal);
	        return b;
	    }
	    
	    /**
	     * Formats a value as uppercase hex without leading zeros. The unsigned shift makes a
	     * negative value produce all 16 two's-complement digits.
	     */
	    private static String toHexChars(long value)
	    {
	        final int radix = 1 << 4;
	        final int mask = radix - 1;
	        char[] digitsbuffer = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	        char[] buf = new char[64];
	        int charPos = 64;
	        do
	        {
	            buf[--charPos] = digitsbuffer[(int)(value & mask)];
	            value >>>= 4;
	        } while (value != 0);
	        return new String(buf, charPos, (64 - charPos));
	    }

		/**
		 * Returns null for null and otherwise a new array with the same contents.
		 */
		public static byte[] copyBytes(byte[] settings)
		{
			if (settings == null)
			{
				return null;
			}
			byte[] outSettings = new byte[settings.length];
			System.arraycopy(settings, 0, outSettings, 0, settings.length);
			return outSettings;
		}

		/**
		 * True only when every bit of value is set in currentValue, so a value of 0 always
		 * matches.
		 */
		public static boolean hasFlag(long currentValue, long value)
		{
			if ((currentValue & value) == value)
			{
				return true;
			}
			return false;
		}
		
		public static byte[] copyRange(byte[] value, int startIndex, int length)
		{
			// startIndex must lie inside the array, so even a zero-length copy from an empty
			// array, or from the end of an array, throws.
			if (value == null || startIndex < 0 || startIndex >= value.length
					|| length < 0 || startIndex + length > value.length)
			{
				throw new IllegalArgumentException(UtilitiesSDK.decodeHiddenString("24B83E746814280C8242D7B111F46363D1DF"));
			}
			byte[] outBuffer = new byte[length];
			System.arraycopy(value, startIndex, outBuffer, 0, length);
			return outBuffer;
		}
	}
}
