/*
 * Drives secure channel activation and messaging for an account stored as a static vector plus a
 * dynamic vector. activateLicense parses a license message, derives a license key, checks it
 * against three check bytes, stores it wrapped under a PIN block, generates a derivation code and
 * leaves the account at status 4. activateInstance requires status 4, verifies and decrypts the
 * next message, derives the channel keys and sets status 1. decryptBody verifies and decrypts
 * later messages through prepareSession, generateSignatureFromMessage hashes a message into OTP
 * challenges, and generateMessage builds an outgoing message. validateSession is the shared first
 * check for incoming messages, and prepareSession adds MAC verification and decryption on top of
 * it.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.util.Arrays;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.AccountLoader;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.SecureChannelConstants;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTables;

/**
 * Every public entry point catches DigipassException and returns its code in the response, and
 * maps any other exception to -4999, so callers never see a thrown exception.
 */
public class SecureChannelHelper implements DigipassSDKConstants {
	/**
	 * Four 4-byte seeds are concatenated in order A, B, C, D into the 16-byte key that
	 * activateLicense uses when white-box tables are disabled.
	 */
	private static final byte[] seedA = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] seedB = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] seedC = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] seedD = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Activates the license using the shared secret
	 * 
	 * @param secureChannelMessage  The input message.
	 * @param input  The input for activation.
	 * @param pinCode   The PIN Code protecting the DIGIPASS.
	 * @param deviceId   The device type (0 to 2).
	 * @param timeStep  The time used for the derivation code.
	 */
	public static MultiDeviceLicenseActivationResponse activateLicense(
			SecureChannelMessage secureChannelMessage, String input, String pinCode, byte deviceId, long timeStep) {
		MultiDeviceLicenseActivationResponse response;
		try {
			if (secureChannelMessage == null) {
				throw new DigipassException(-4067);
			}
			// Only message type 0 is accepted here; any other type gives -4070, and a negative or
			// over-2 deviceId gives -4072 before the body is parsed.
			if (secureChannelMessage.messageType != 0) {
				throw new DigipassException(-4070);
			}

			if (deviceId < 0 || deviceId > 2) {
				throw new DigipassException(-4072);
			}

			// Parse the activation message body
			LicensePayload activationData = new LicensePayload();
			// The body layout is: byte 0 is the payload type, bytes 17..32 are the vector, bytes
			// 36..38 are the check bytes and bytes 39 to the end are the payload. A body shorter
			// than 39 bytes makes a copy throw, and the response becomes -4999.
			byte[] body = UtilitiesSDK.hexaToBytes(secureChannelMessage.body);
			byte payloadType = body[0];
			System.arraycopy(body, 17, activationData.vector, 0, activationData.vector.length);
			System.arraycopy(body, 36, activationData.checkBytes, 0, activationData.checkBytes.length);
			// Type 1 puts the tail into payloadA and type 2 into payloadB; any other type leaves
			// both null. For example, a 55-byte body yields a 16-byte payload.
			if (payloadType == 1) {
				activationData.payloadA = new byte[body.length - 39];
				System.arraycopy(body, 39, activationData.payloadA, 0, activationData.payloadA.length);
			} else if (payloadType == 2) {
				activationData.payloadB = new byte[body.length - 39];
				System.arraycopy(body, 39, activationData.payloadB, 0, activationData.payloadB.length);
			}

			byte[] sharedSecret;
			// The shared secret comes from payloadA when the body carries it, and from the hex
			// input otherwise. When both are present, the input must equal payloadA's hex form
			// (-4073). When neither is present, the result is -4001.
			if (input == null && activationData.payloadA == null) {
				throw new DigipassException(-4001);
			} else if (input != null && activationData.payloadA != null && !input.equals(UtilitiesSDK.bytesToHexa(activationData.payloadA))) {
				throw new DigipassException(-4073);
			} else {
				sharedSecret = activationData.payloadA == null ? UtilitiesSDK.hexaToBytes(input) : activationData.payloadA;
			}

			// payloadB is passed along with the secret and is null unless the body type was 2.
			SecureChannelCrypto.applyTemplate(sharedSecret, activationData.payloadB);

			// The first three characters of the message serial number are dropped before loading.
			DigipassActivator activator = DigipassActivator.loadDigipass(sharedSecret, null,
					secureChannelMessage.serialNumber.substring(3));

			if (!activator.stateData.secureChannelEnabled) {
				throw new DigipassException(-4075);
			}

			activator.stateData.multiDeviceLicensed = true;

			byte[] client_encKey = activator.digipassParams.protectedKey;

			// The protected key is transformed either through the white-box AES tables or through
			// cryptBlock in mode 0x01 under the seed key, and the seed key is zeroed right after.
			if (activator.digipassParams.whiteBoxEnabled) {
				client_encKey = encryptWithTables(client_encKey);

			} else {
				byte[] sboxKey = new byte[16];
				System.arraycopy(seedA, 0, sboxKey, 0, 4);
				System.arraycopy(seedB, 0, sboxKey, 4, 4);
				System.arraycopy(seedC, 0, sboxKey, 8, 4);
				System.arraycopy(seedD, 0, sboxKey, 12, 4);
				client_encKey = SecureChannelCrypto.cryptBlock(true, sboxKey, client_encKey, (byte) 0x01);
				UtilitiesSDK.resetBytesArray(sboxKey);
			}

			// The transformed key encrypts the serial number bytes, and that result then serves as
			// the key that decrypts the 16-byte vector into payloadKey. Each intermediate key is
			// zeroed once it has been used.
			byte[] client_response = SecureChannelCrypto.encryptBlock(client_encKey, activator.digipassParams.serialNumber.getBytes());
			UtilitiesSDK.resetBytesArray(client_encKey);

			activator.stateData.payloadKey = SecureChannelCrypto.cryptBlock(false, client_response, activationData.vector,
					(byte) 0x01);
			UtilitiesSDK.resetBytesArray(client_response);

			// The check bytes are the first three bytes of the encrypted zero block
			byte[] zeroBlock = new byte[16];
			byte[] cipheredData = UtilitiesSDK.encrypt((byte) 3, (byte) 1, activator.stateData.payloadKey, null, zeroBlock)
					.getOutputData();
			byte[] result = new byte[3];
			System.arraycopy(cipheredData, 0, result, 0, 3);

			// A key derived from the wrong secret or vector fails here with -4074, before anything
			// is wrapped or stored.
			if (!Arrays.areEqual(result, activationData.checkBytes)) {
				throw new DigipassException(-4074);
			}

			// Compute the pinResponse
			byte[] pinBuffer = SecureChannelCrypto.buildKeyBlock(activator, pinCode);
			// The license key is kept only wrapped under the PIN block, in mode 0x02, and the
			// clear payloadKey array is zeroed. activateInstance reverses this wrap with the same
			// PIN.
			activator.stateData.protectedLicenseKey = SecureChannelCrypto.cryptBlock(true, pinBuffer, activator.stateData.payloadKey, (byte) 0x02);
			UtilitiesSDK.resetBytesArray(activator.stateData.payloadKey);

			// The device type depends on which runtime classes are present and, for one case, on
			// deviceId.
			activator.stateData.deviceType = detectPlatformVariant(deviceId);

			activator.stateData.status = 1;
			// The derivation code is generated while the status is 1; afterwards the Digipass
			// is reloaded from the returned dynamic vector and moved to state 4, the state
			// activateInstance requires.
			GenerateDerivationCodeResponse generateDerivationCodeResponse = OtpGenerator
					.generateDerivationCode(sharedSecret, AccountLoader.toDynamicVector(activator), timeStep, 100, null,
							pinBuffer, true, secureChannelMessage.nonce, pinCode);
			UtilitiesSDK.resetBytesArray(pinBuffer);
			// A non-zero return code is rethrown so that the outer catch reports that same code.
			if (generateDerivationCodeResponse.getReturnCode() != 0)
				throw new DigipassException(generateDerivationCodeResponse.getReturnCode());
			String derivationCode = generateDerivationCodeResponse.getDerivationCode();
			byte[] dynamicVector = generateDerivationCodeResponse.getDynamicVector();

			// The activator is rebuilt from the dynamic vector returned by the generator, so the
			// response reflects that vector with its status forced to 4.
			activator = AccountLoader.loadFromVectors(sharedSecret, dynamicVector);
			activator.stateData.status = 4;

			byte[] digipassArray = AccountLoader.toDynamicVector(activator);
			response = new MultiDeviceLicenseActivationResponse(0, activator.stateData.status, sharedSecret,
					digipassArray, derivationCode);
			// Secrets are wiped only on this success path. Exception paths return without wiping.
			activator.wipeSecrets();
		} catch (DigipassException e) {
			response = new MultiDeviceLicenseActivationResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new MultiDeviceLicenseActivationResponse(-4999, e);
		}
		return response;
	}

	/**
	 * Activate the device receiving from server using the shared secret
	 * 
	 * @param digipassStaticVector  The Digipass's current static vector.
	 * @param digipassArray   The Array of the Digipass to authenticate.
	 * @param input           The secure channel message received from the activation backend server.
	 * @param password        The password protecting the keys, or null with a key.
	 * @param key             The 16-byte key, used when isRawKey is true.
	 * @param isRawKey        Whether the key is used instead of the password.
	 * @param pinCode   The PIN Code protecting the authenticator.
	 */
	public static ActivationResponse activateInstance(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage input, String password, byte[] key, boolean isRawKey,
			String pinCode) {
		DigipassActivator activator = null;
		byte[] pinBytes = null;
		byte[] expectedCode = null;
		byte[] startResponse = null;
		ActivationResponse response;
		try {
			// A null message passes this check and is then rejected with -4067 inside
			// validateSession.
			if (input != null && input.messageType != 1) {
				throw new DigipassException(-4070);
			}

			// Load the Digipass
			activator = prepareSession(digipassStaticVector, digipassArray, input, pinCode, false);

			// Check whether the state is valid: already derived
			if (activator.stateData.status != 4) {
				throw new DigipassException(-4031);
			}

			// Parse the activation response body
			ActivationPayload activationResponse = new ActivationPayload();
			// The decrypted body layout is: byte 0 is the type, bytes 1..4 are the header, byte 5
			// is the mode and bytes 6..21 are the public part. Type 0 adds the option at byte 22
			// and the secret part at bytes 23..38. A shorter body throws and becomes -4999. Other
			// types leave option at 0 and hasSecondary false.
			byte[] body = UtilitiesSDK.hexaToBytes(input.body);
			byte bodyType = body[0];
			System.arraycopy(body, 1, activationResponse.header, 0, activationResponse.header.length);
			activationResponse.mode = body[5];
			System.arraycopy(body, 6, activationResponse.publicPart, 0, activationResponse.publicPart.length);
			if (bodyType == 0) {
				activationResponse.hasSecondary = true;
				activationResponse.option = body[22];
				System.arraycopy(body, 23, activationResponse.secretPart, 0, activationResponse.secretPart.length);
			}

			// Verify the AR protocol code
			expectedCode = DigipassActivator.deriveTokenSecret(activator, activator.defaultApplication, pinCode, false);
			if (!Arrays.areEqual(expectedCode, activationResponse.header)) {
				throw new DigipassException(-4077);
			}

			// Compute the shared secret
			pinBytes = SecureChannelCrypto.buildKeyBlock(activator, pinCode);
			// Recovers the clear license key from the PIN-wrapped copy stored by
			// activateLicense.
			activator.stateData.payloadKey = SecureChannelCrypto.cryptBlock(false, pinBytes, activator.stateData.protectedLicenseKey, (byte) 0x02);

			// The key that protects OTP keys comes from the password, or from the raw key when
			// isRawKey is set; a non-zero return code is raised as the error.
			OtpEngine.DataResponse keyResponse = DigipassActivator.deriveKey(activator, password, key, isRawKey, pinCode);

			if (keyResponse.getReturnCode() != 0)
				throw new DigipassException(keyResponse.getReturnCode());

			startResponse = keyResponse.data;


			// The license key decrypts publicPart into the channel key, which is then stored only
			// wrapped under the password-derived key.
			activator.stateData.secureChannelKey = SecureChannelCrypto.cryptBlock(false, activator.stateData.payloadKey, activationResponse.publicPart, (byte) 0x01);
			activator.stateData.encryptedOtpKeys = SecureChannelCrypto.cryptBlock(true, startResponse, activator.stateData.secureChannelKey, (byte) 0x02);

			activator.stateData.hasSecondaryKey = activationResponse.hasSecondary;
			// Only type 0 bodies produce the integrity key. It is stored wrapped under the PIN
			// block, and decryptBody and generateMessage later refuse accounts without it (-4079).
			if (activator.stateData.hasSecondaryKey) {
				activator.stateData.secureChannelIntegrityKey = SecureChannelCrypto.cryptBlock(false, activator.stateData.payloadKey,
						activationResponse.secretPart, (byte) 0x01);
				activator.stateData.protectedSecondarySecret = SecureChannelCrypto.cryptBlock(true, pinBytes, activator.stateData.secureChannelIntegrityKey, (byte) 0x02);
			}

			// The account becomes active at status 1. The parameter and password fatal counter are
			// reset to their initial values, and the account is password-protected only when a
			// non-empty password was given.
			activator.stateData.status = 1;
			activator.stateData.mode = activationResponse.mode;
			activator.stateData.option = activationResponse.option;
			activator.stateData.parameter = activator.digipassParams.initialParameter;
			activator.stateData.passwordProtected = !UtilitiesSDK.isNullOrEmpty(password);
			activator.stateData.passwordFatalCounter = activator.digipassParams.passwordFatal;
			byte[] digipassArrayUpdated = AccountLoader.toDynamicVector(activator);
			response = new ActivationResponse(0, activator.stateData.status, digipassArrayUpdated, 0);
			response.setStaticVector(digipassStaticVector);
		} catch (DigipassException e) {
			response = new ActivationResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new ActivationResponse(-4999, e);
		}
		// These resets and the wipe run after both success and failure, since any of them may hold
		// key material.
		UtilitiesSDK.resetBytesArray(expectedCode);
		UtilitiesSDK.resetBytesArray(pinBytes);
		UtilitiesSDK.resetBytesArray(startResponse);
		if (activator != null) {
			activator.wipeSecrets();
		}
		return response;
	}

	/**
	 * Verifies and decrypts a secure channel message.
	 * 
	 * @param digipassStaticVector  The Digipass's current static vector.
	 * @param digipassArray   The Array of the Digipass to authenticate.
	 * @param secureChannelMessage   The input message.
	 * @param pinCode   The PIN Code protecting the DIGIPASS.
	 */
	public static SecureChannelDecryptionResponse decryptBody(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String pinCode) {
		SecureChannelDecryptionResponse response;
		try {
			// Check parameters
			if (secureChannelMessage != null
					&& (secureChannelMessage.messageType == 0 || secureChannelMessage.messageType == 1))
				throw new DigipassException(-4070);

			// Load the Digipass
			DigipassActivator activator = prepareSession(digipassStaticVector, digipassArray, secureChannelMessage, pinCode,
					true);
			// Check whether the state is valid: enabled
			if (!activator.isActivated())
				throw new DigipassException(-4031);

			// secureChannelMessage.body is already decrypted at this point, because prepareSession
			// replaced it.
			response = new SecureChannelDecryptionResponse(0, secureChannelMessage.body);
			activator.wipeSecrets();
		} catch (DigipassException e) {
			response = new SecureChannelDecryptionResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new SecureChannelDecryptionResponse(-4999, e);
		}
		return response;
	}

	/**
	 * Converts a type 1 or type 3 message with non-zero protection into four 8-byte hex challenges
	 * and delegates OTP generation. Only validateSession runs here; the tag is not verified and
	 * the body is not decrypted.
	 */
	public static GenerationResponse generateSignatureFromMessage(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String password, byte[] key,
			boolean isRawKey, long time, int stepInMinutes, String pinCode, byte wbcSharedSecretVersion,
			boolean wbcEnforceDeviceBind) {
		GenerationResponse response;
		try {
			validateSession(digipassStaticVector, digipassArray, secureChannelMessage, pinCode);

			if (secureChannelMessage.messageType != 3 && secureChannelMessage.messageType != 1) {
				throw new DigipassException(-4070);
			}
			if (secureChannelMessage.protectionType == 0x00) {
				throw new DigipassException(-4085);
			} else {
				// A hash failure is thrown as a plain Exception, so the caller sees -4999 rather
				// than the hash return code.
				UtilitiesSDKCryptoResponse hashResponse = UtilitiesSDK.hash((byte) 3, UtilitiesSDK.hexaToBytes(secureChannelMessage.rawData));
				if (hashResponse.getReturnCode() != 0)
					throw new Exception(hashResponse.getReturnCode() + "");
				byte[] hash = hashResponse.getOutputData();

				// Split the message hash into four 8-byte challenges
				String[] challenge = new String[4];
				byte[] buffer = new byte[8];
				for (int i = 0; i < 4; i++) {
					System.arraycopy(hash, i << 3, buffer, 0, 8);
					challenge[i] = UtilitiesSDK.bytesToHexa(buffer);
				}

				// The generator's response, including its own error codes, is returned unchanged.
				response = OtpGenerator.generate(digipassStaticVector, digipassArray,
						time, stepInMinutes, password,
						key, isRawKey, null,
						false, challenge,
						true, pinCode, null, false, wbcSharedSecretVersion, wbcEnforceDeviceBind);
			}
		} catch (DigipassException e) {
			response = new GenerationResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new GenerationResponse(-4999, e);
		}
		return response;
	}

	/**
	 * Builds an outgoing type 36 message for the account, sent either in clear (protection 0) or
	 * encrypted and tagged (protection 1).
	 */
	public static SecureChannelGenerateResponse generateMessage(byte[] digipassStaticVector, byte[] digipassArray,
			String message, byte protectionType, String pinCode) {
		SecureChannelGenerateResponse response;
		try {
			// Checks run in this order: PIN, protection type, non-empty message, hex digits, then
			// even length of at most 1024 characters (512 bytes). For example, "ABC" passes the
			// hex check and fails with -4083.
			if (UtilitiesSDK.isNullOrEmpty(pinCode)) {
				throw new DigipassException(-4064);
			}

			if (protectionType != 0 
					&& protectionType != 1) {
				throw new DigipassException(-4085);
			}

			if (UtilitiesSDK.isNullOrEmpty(message)) {
				throw new DigipassException(-4082);
			}
			if (!UtilitiesSDK.isHexaDecimal(message)) {
				throw new DigipassException(-4084);
			}
			if (message.length() % 2 != 0 || message.length() > 1024) {
				throw new DigipassException(-4083);
			}

			// Unlike validateSession, this path does not check the secure-channel flag or a serial
			// number; it only requires the secondary key.
			DigipassActivator activator = AccountLoader.loadFromVectors(digipassStaticVector, digipassArray);

			if (!activator.stateData.hasSecondaryKey) {
				throw new DigipassException(-4079);
			}

			// Build the message
			byte[] nonce = UtilitiesSDK.generateRandomByteArray(8).getOutputData();
			String nonceString = UtilitiesSDK.bytesToHexa(nonce);
			SecureChannelMessage secureChannelMessage = new SecureChannelMessage();
			secureChannelMessage.protocolVersion = 0;
			secureChannelMessage.messageType = 36;
			secureChannelMessage.serialNumber = activator.digipassParams.serialNumber;
			secureChannelMessage.nonce = nonceString;
			secureChannelMessage.body = message;
			secureChannelMessage.encrypted = false;
			secureChannelMessage.authenticationTag = null;

			// Protection 0 leaves the body in clear with no tag, and rawData is serialized once.
			if (protectionType == 0) {
				secureChannelMessage.protectionType = 0;
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);
			} else {
				// Encrypted message with mac protection
				secureChannelMessage.protectionType = 1;
				// The tag field holds a fixed decoded value while the body is encrypted and first
				// serialized; it is overwritten once the MAC has been computed.
				secureChannelMessage.authenticationTag = UtilitiesSDK.decodeString("5DE67825344D7C1CC21395E04CA12736");

				// One payload key yields two keys through different labels: the check-message
				// label for encrypting the body and the master-key label for the MAC.
				byte[] encryptionKey = SecureChannelCrypto.encryptPayload(activator, pinCode);
				byte[] modifiedEncryptionKey = SecureChannelCrypto.encryptBlock(encryptionKey,
						SecureChannelConstants.Labels.WHITEBOX_CHECK_MSG);
				String encryptedBody = SecureChannelCrypto.cryptMessage(true, secureChannelMessage,
						modifiedEncryptionKey);
				secureChannelMessage.body = encryptedBody;
				secureChannelMessage.encrypted = true;
				UtilitiesSDK.resetBytesArray(modifiedEncryptionKey);
				// rawData is rebuilt after encryption so that it carries the encrypted body, and
				// it is rebuilt again below once the computed tag is set.
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);

				modifiedEncryptionKey = SecureChannelCrypto.encryptBlock(encryptionKey,
						SecureChannelConstants.Labels.WHITEBOX_MASTER_KEY);
				// The base key is zeroed only after both derived keys have been produced from it.
				UtilitiesSDK.resetBytesArray(encryptionKey);

				String authenticationTag = SecureChannelCrypto.computeMacTag(secureChannelMessage,
						modifiedEncryptionKey);
				UtilitiesSDK.resetBytesArray(modifiedEncryptionKey);
				secureChannelMessage.authenticationTag = authenticationTag;
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);
			}
			response = new SecureChannelGenerateResponse(0, secureChannelMessage);
		} catch (DigipassException e) {
			response = new SecureChannelGenerateResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new SecureChannelGenerateResponse(-4999, e);
		}
		return response;
	}

	/**
	 * Probes for two classes by decoded name. If the first is present, the result is 0x09 for
	 * deviceId 2 and 0x07 otherwise. If only the second is present, the result is 0x0F. If neither
	 * is present, or anything is thrown, the result is 0x01.
	 */
	private static byte detectPlatformVariant(byte deviceId) {
		try {
			try {
				Class.forName(UtilitiesSDK.decodeString("0CB82C676B1428029353D5FE3DF2636FD5C57F3E"));

				return deviceId == 2 ? (byte) 0x09 : (byte) 0x07;
			} catch (ClassNotFoundException e) {
				// Ignore
			}
			try {
				Class.forName(UtilitiesSDK.decodeString("07B73E747C5321459151CAB518F8636FCCC2252A89E989C0CDBA715C71EB230C"));

				return 0x0F;
			} catch (ClassNotFoundException e) {
				// Ignore
			}
			return 0x01;
		} catch (Throwable e) {
			return 0x01;
		}
	}

	/**
	 * Common flow to load the Digipass, verify the message MAC and decrypt the
	 * message body.
	 * 
	 * @param staticVector The reference static vector.
	 * @param digipassArray The device's Digipass.
	 * @param secureChannelMessage The input message to verify and decrypt.
	 * @param pinCode The reference PIN code.
	 * @param supportsClearProtection Whether the secondary key is required and
	 * used to derive the message keys.
	 * @return The loaded, verified, and decrypted Digipass.
	 */
	private static DigipassActivator prepareSession(byte[] staticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String pinCode, boolean supportsClearProtection)
			throws DigipassException {
		DigipassActivator activator = validateSession(staticVector, digipassArray, secureChannelMessage,
				pinCode);

		// The flag both requires the secondary key and selects the encryptPayload key with the
		// response and challenge labels; without the flag, the decryptPayload key and the
		// secure-check and secure-response labels are used.
		if (supportsClearProtection && !activator.stateData.hasSecondaryKey) {
			throw new DigipassException(-4079);
		}

		byte[] encryptionKey;
		byte[] sharedMACPart;
		byte[] sharedEncryptionPart;
		if (supportsClearProtection) {
			encryptionKey = SecureChannelCrypto.encryptPayload(activator, pinCode);
			sharedMACPart = SecureChannelConstants.Labels.WHITEBOX_RESPONSE_MSG;
			sharedEncryptionPart = SecureChannelConstants.Labels.WHITEBOX_CHALLENGE_MSG;
		} else {
			encryptionKey = SecureChannelCrypto.decryptPayload(activator, pinCode);
			sharedMACPart = SecureChannelConstants.Labels.WHITEBOX_SECURE_CHECK_MSG;
			sharedEncryptionPart = SecureChannelConstants.Labels.WHITEBOX_SECURE_RESPONSE_MSG;
		}

		// Compute the MAC key and verify the MAC
		byte[] encryptedWhiteboxValue = SecureChannelCrypto.encryptBlock(encryptionKey, sharedMACPart);
		SecureChannelCrypto.verifyAuthenticationTag(secureChannelMessage, encryptedWhiteboxValue);
		UtilitiesSDK.resetBytesArray(encryptedWhiteboxValue);

		// Decrypt the message body
		encryptedWhiteboxValue = SecureChannelCrypto.encryptBlock(encryptionKey, sharedEncryptionPart);
		// The base key is zeroed once the decryption key has been derived, because no further keys
		// are needed from it.
		UtilitiesSDK.resetBytesArray(encryptionKey);

		// The caller's message object is modified in place: its body becomes plaintext and
		// encrypted is set to false.
		String encryptedData = SecureChannelCrypto.cryptMessage(false, secureChannelMessage, encryptedWhiteboxValue);
		secureChannelMessage.body = encryptedData;
		secureChannelMessage.encrypted = false;
		UtilitiesSDK.resetBytesArray(encryptedWhiteboxValue);

		return activator;
	}

	/**
	 * Checks run in this order: null message (-4067), empty PIN (-4064), load, secure channel
	 * enabled (-4075), then an exact serial match (-4076) with no prefix removed, unlike
	 * activateLicense.
	 */
	private static DigipassActivator validateSession(byte[] staticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String pinCode) throws DigipassException {
		if (secureChannelMessage == null) {
			throw new DigipassException(-4067);
		}
		if (UtilitiesSDK.isNullOrEmpty(pinCode)) {
			throw new DigipassException(-4064);
		}

		DigipassActivator activator = AccountLoader.loadFromVectors(staticVector, digipassArray);

		if (!activator.stateData.secureChannelEnabled) {
			throw new DigipassException(-4075);
		}
		if (!activator.digipassParams.serialNumber.equals(secureChannelMessage.serialNumber)) {
			throw new DigipassException(-4076);
		}

		return activator;
	}

	private static byte[] encryptWithTables(byte[] value) {
		// Access the white box algorithm
		WBCSDKTables tables = new WhiteBoxTables();
		MzdMatrix matrixA;
		byte[][][][] sboxes;
		byte[][][][] typeIA;
		byte[][][][][] typeIVIA;
		byte[][][][][] typeII;
		byte[][][][][][] typeIVII;
		byte[][][][][] typeIII;
		byte[][][][][][] typeIVIII;
		byte[][][][] typeIB;
		byte[][][][][] typeIVIB;
		MzdMatrix matrixB;
		byte[][][][] sboxesInv;
		// The table getters are read under the class lock, so concurrent calls fetch them one at a
		// time; the encryption itself runs outside the lock.
		synchronized (SecureChannelHelper.class) {
			matrixA = tables.getInitialEncoding();
			sboxes = tables.getTypeIA_input_sbox();
			typeIA = tables.getTypeIAs();
			typeIVIA = tables.getTypeIV_IAs();
			typeII = tables.getTypeIIs();
			typeIVII = tables.getTypeIV_IIs();
			typeIII = tables.getTypeIIIs();
			typeIVIII = tables.getTypeIV_IIIs();
			typeIB = tables.getTypeIBs();
			typeIVIB = tables.getTypeIV_IBs();
			matrixB = tables.getFinalDecoding();
			sboxesInv = tables.getTypeIB_output_sbox_inv();
		}
		return UtilitiesSDK.encryptAESBlock(matrixA, sboxes, typeIA, typeIVIA, typeII, typeIVII, typeIII, typeIVIII,
				typeIB, typeIVIB, matrixB, sboxesInv, value).getOutputData();
	}
}
