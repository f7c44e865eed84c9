package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.util.Arrays;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.DataCodec;
import com.cyvevex.digipass.sdk.models.ErrorCodeException;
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

/**
 * Every public entry point catches ErrorCodeException and returns its code in the response, and
 * maps any other exception to -4999, so callers never see a thrown exception.
 */
public class SecureChannelHelper implements DigipassSDKConstants {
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
	public static MultiDeviceLicenseActivationResponse activateMultiDeviceLicense(
			SecureChannelMessage secureChannelMessage, String input, String pinCode, byte deviceId, long timeStep) {
		MultiDeviceLicenseActivationResponse response;
		try {
			if (secureChannelMessage == null) {
				throw new ErrorCodeException(-4067);
			}
			if (secureChannelMessage.messageType != 0) {
				throw new ErrorCodeException(-4070);
			}

			if (deviceId < 0 || deviceId > 2) {
				throw new ErrorCodeException(-4072);
			}

			// Parse the activation message body
			LicensePayload activationData = new LicensePayload();
			byte[] body = UtilitiesSDK.hexaToBytes(secureChannelMessage.body);
			byte payloadType = body[0];
			// Body layout: byte 0 is the payload type, bytes 17..32 the vector, 36..38 the check
			// bytes, and from 39 on the variable payload. A body shorter than 39 bytes makes these
			// copies throw, which is reported as -4999.
			System.arraycopy(body, 17, activationData.vector, 0, activationData.vector.length);
			System.arraycopy(body, 36, activationData.checkBytes, 0, activationData.checkBytes.length);
			// Any payload type other than 1 or 2 leaves both payloads null, so a shared secret
			// must then come from input.
			if (payloadType == 1) {
				activationData.payloadA = new byte[body.length - 39];
				System.arraycopy(body, 39, activationData.payloadA, 0, activationData.payloadA.length);
			} else if (payloadType == 2) {
				activationData.payloadB = new byte[body.length - 39];
				System.arraycopy(body, 39, activationData.payloadB, 0, activationData.payloadB.length);
			}

			byte[] sharedSecret;
			// When both input and payloadA are present they must be the same hex value; when only
			// one is present, that one becomes the shared secret.
			if (input == null && activationData.payloadA == null) {
				throw new ErrorCodeException(-4001);
			} else if (input != null && activationData.payloadA != null && !input.equals(UtilitiesSDK.bytesToHexa(activationData.payloadA))) {
				throw new ErrorCodeException(-4073);
			} else {
				sharedSecret = activationData.payloadA == null ? UtilitiesSDK.hexaToBytes(input) : activationData.payloadA;
			}

			SecureChannelCrypto.applyTemplate(sharedSecret, activationData.payloadB);

			DigipassActivator activator = DigipassActivator.loadDigipass(sharedSecret, null,
					secureChannelMessage.serialNumber);

			if (!activator.config.secureChannelEnabled) {
				throw new ErrorCodeException(-4075);
			}

			activator.state.multiDeviceLicensed = true;

			byte[] client_encKey = activator.config.protectedKey;

			// The protected key is transformed either through the white-box tables or through
			// cryptBlock keyed by the four 4-byte seeds concatenated into one 16-byte key.
			if (activator.config.whiteBoxEnabled) {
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

			byte[] client_response = SecureChannelCrypto.encryptBlock(client_encKey, activator.config.serialNumber.getBytes());
			// Intermediate key material is zeroed as soon as it has been used.
			UtilitiesSDK.resetBytesArray(client_encKey);

			activator.state.licenseKey = SecureChannelCrypto.cryptBlock(false, client_response, activationData.vector,
					(byte) 0x01);
			UtilitiesSDK.resetBytesArray(client_response);

			// The check bytes are the first three bytes of the encrypted zero block
			byte[] zeroBlock = new byte[16];
			// Check bytes: the license key encrypts one all-zero 16-byte block and the first 3
			// output bytes must match the 3 bytes carried at offset 36 of the body; a mismatch
			// means the key was derived wrongly.
			byte[] cipheredData = UtilitiesSDK.encrypt((byte) 3, (byte) 1, activator.state.licenseKey, null, zeroBlock)
					.getOutputData();
			byte[] result = new byte[3];
			System.arraycopy(cipheredData, 0, result, 0, 3);

			if (!Arrays.areEqual(result, activationData.checkBytes)) {
				throw new ErrorCodeException(-4074);
			}

			// Compute the pinResponse
			byte[] pinBuffer = SecureChannelCrypto.buildKeyBlock(activator, pinCode);
			// The license key is stored only wrapped under the PIN block; the clear copy is zeroed
			// right after.
			activator.state.protectedLicenseKey = SecureChannelCrypto.cryptBlock(true, pinBuffer, activator.state.licenseKey, (byte) 0x02);
			UtilitiesSDK.resetBytesArray(activator.state.licenseKey);

			activator.state.platformVariant = detectPlatformVariant(deviceId);

			activator.state.lifecycleState = 1;
			// The derivation code is generated while lifecycleState is 1; afterwards the Digipass
			// is reloaded from the returned dynamic vector and moved to state 4, the state
			// activateDevice requires.
			GenerateDerivationCodeResponse generateDerivationCodeResponse = ResponseGenerator
					.generateDerivationCode(sharedSecret, DataCodec.encode(activator), timeStep, 100, null, 0,
							pinBuffer, true, secureChannelMessage.nonce, pinCode);
			UtilitiesSDK.resetBytesArray(pinBuffer);
			if (generateDerivationCodeResponse.getReturnCode() != 0)
				throw new ErrorCodeException(generateDerivationCodeResponse.getReturnCode());
			String derivationCode = generateDerivationCodeResponse.getDerivationCode();
			byte[] dynamicVector = generateDerivationCodeResponse.getDynamicVector();

			activator = DataCodec.decodePair(sharedSecret, dynamicVector);
			activator.state.lifecycleState = 4;

			byte[] digipassArray = DataCodec.encode(activator);
			response = new MultiDeviceLicenseActivationResponse(0, activator.state.lifecycleState, sharedSecret,
					digipassArray, derivationCode);
			activator.resetSecrets();
		} catch (ErrorCodeException e) {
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
	 * @param cryptoVector    The crypto vector used to encrypt the response.
	 * @param flags           The flags checked together with the crypto vector.
	 * @param challenges      The challenges.
	 * @param hasTimeCorrection   Whether time correction applies.
	 * @param pinCode   The PIN Code protecting the authenticator.
	 */
	public static ActivationResponse activateDevice(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage input, byte[] cryptoVector, int flags, byte[] challenges, boolean hasTimeCorrection,
			String pinCode) {
		DigipassActivator activator = null;
		byte[] pinBytes = null;
		byte[] expectedCode = null;
		byte[] startResponse = null;
		ActivationResponse response;
		try {
			// Check parameters
			DigipassResponder.checkLengths(cryptoVector, flags);

			// A null input passes this check, but prepareSession then rejects it with -4067.
			if (input != null && input.messageType != 1) {
				throw new ErrorCodeException(-4070);
			}

			// Load the Digipass
			activator = prepareSession(digipassStaticVector, digipassArray, input, pinCode, false);

			// Check whether the state is valid: already derived
			if (activator.state.lifecycleState != 4) {
				throw new ErrorCodeException(-4031);
			}

			// Parse the activation response body
			ActivationPayload activationResponse = new ActivationPayload();
			byte[] body = UtilitiesSDK.hexaToBytes(input.body);
			// Body layout: byte 0 is the type, 1..4 the header, byte 5 the mode, 6..21 the public
			// part; only type 0 adds the option at byte 22 and the secret part at 23..38.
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
			expectedCode = DigipassActivator.deriveTokenCode(activator, activator.specialApplication, pinCode, false);
			if (!Arrays.areEqual(expectedCode, activationResponse.header)) {
				throw new ErrorCodeException(-4077);
			}

			// Compute the shared secret
			pinBytes = SecureChannelCrypto.buildKeyBlock(activator, pinCode);
			// Recovers the clear license key from the PIN-wrapped copy stored by
			// activateMultiDeviceLicense.
			activator.state.licenseKey = SecureChannelCrypto.cryptBlock(false, pinBytes, activator.state.protectedLicenseKey, (byte) 0x02);

			DigipassResponder.KeyResponse keyResponse = DigipassActivator.processCode(activator, cryptoVector, flags,
					challenges, hasTimeCorrection, pinCode);

			if (keyResponse.getReturnCode() != 0)
				throw new ErrorCodeException(keyResponse.getReturnCode());

			startResponse = keyResponse.data;


			activator.state.primarySecret = SecureChannelCrypto.cryptBlock(false, activator.state.licenseKey, activationResponse.publicPart, (byte) 0x01);
			// The primary secret is wrapped under the key-response data, while the secondary
			// secret is wrapped under the PIN block.
			activator.state.protectedPrimarySecret = SecureChannelCrypto.cryptBlock(true, startResponse, activator.state.primarySecret, (byte) 0x02);

			activator.state.hasSecondaryKey = activationResponse.hasSecondary;
			if (activator.state.hasSecondaryKey) {
				activator.state.secondarySecret = SecureChannelCrypto.cryptBlock(false, activator.state.licenseKey,
						activationResponse.secretPart, (byte) 0x01);
				activator.state.protectedSecondarySecret = SecureChannelCrypto.cryptBlock(true, pinBytes, activator.state.secondarySecret, (byte) 0x02);
			}

			activator.state.lifecycleState = 1;
			activator.state.mode = activationResponse.mode;
			activator.state.option = activationResponse.option;
			activator.state.parameter = activator.config.initialParameter;
			activator.state.cryptoVectorUsed = !UtilitiesSDK.isNullOrEmpty(cryptoVector);
			byte[] digipassArrayUpdated = DataCodec.encode(activator);
			response = new ActivationResponse(0, activator.state.lifecycleState, digipassArrayUpdated, 0);
			response.setStaticVector(digipassStaticVector);
		} catch (ErrorCodeException e) {
			response = new ActivationResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new ActivationResponse(-4999, e);
		}
		// Cleanup runs on both success and failure; the byte buffers start as null so that an
		// early failure still reaches this point.
		UtilitiesSDK.resetBytesArray(expectedCode);
		UtilitiesSDK.resetBytesArray(pinBytes);
		UtilitiesSDK.resetBytesArray(startResponse);
		if (activator != null) {
			activator.resetSecrets();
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
	public static SecureChannelDecryptionResponse verifyMessage(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String pinCode) {
		SecureChannelDecryptionResponse response;
		try {
			// Check parameters
			if (secureChannelMessage != null
					&& (secureChannelMessage.messageType == 0 || secureChannelMessage.messageType == 1))
				throw new ErrorCodeException(-4070);

			// Load the Digipass
			DigipassActivator activator = prepareSession(digipassStaticVector, digipassArray, secureChannelMessage, pinCode,
					true);
			// Check whether the state is valid: enabled
			if (!activator.isActive())
				throw new ErrorCodeException(-4031);

			// The body has already been replaced in place by its decrypted form in prepareSession.
			response = new SecureChannelDecryptionResponse(0, secureChannelMessage.body);
			activator.resetSecrets();
		} catch (ErrorCodeException e) {
			response = new SecureChannelDecryptionResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new SecureChannelDecryptionResponse(-4999, e);
		}
		return response;
	}

	public static GenerationResponse generateCode(byte[] digipassStaticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, byte[] cryptoVector, int flags, byte[] challenges,
			boolean hasTimeCorrection, long time, int stepInMinutes, String pinCode, byte wbcSharedSecretVersion,
			boolean wbcEnforceDeviceBind) {
		GenerationResponse response;
		try {
			// Check parameters
			DigipassResponder.checkLengths(cryptoVector, flags);

			validateSession(digipassStaticVector, digipassArray, secureChannelMessage, pinCode);

			if (secureChannelMessage.messageType != 3 && secureChannelMessage.messageType != 1) {
				throw new ErrorCodeException(-4070);
			}
			// Only messages with a non-zero protection type can be used for code generation.
			if (secureChannelMessage.protectionType == 0x00) {
				throw new ErrorCodeException(-4085);
			} else {
				// The hash output is split into four 8-byte challenges, so this needs at least 32
				// bytes of output; a shorter output makes the copy throw, reported as -4999.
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

				response = ResponseGenerator.generate(digipassStaticVector, digipassArray,
						time, stepInMinutes, cryptoVector,
						flags, challenges, hasTimeCorrection, null,
						false, challenge,
						true, pinCode, null, false, wbcSharedSecretVersion, wbcEnforceDeviceBind);
			}
		} catch (ErrorCodeException e) {
			response = new GenerationResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new GenerationResponse(-4999, e);
		}
		return response;
	}

	public static SecureChannelGenerateResponse buildSecureMessage(byte[] digipassStaticVector, byte[] digipassArray,
			String message, byte protectionType, String pinCode) {
		SecureChannelGenerateResponse response;
		try {
			if (UtilitiesSDK.isNullOrEmpty(pinCode)) {
				throw new ErrorCodeException(-4064);
			}

			if (protectionType != 0 
					&& protectionType != 1) {
				throw new ErrorCodeException(-4085);
			}

			if (UtilitiesSDK.isNullOrEmpty(message)) {
				throw new ErrorCodeException(-4082);
			}
			if (!UtilitiesSDK.isHexaDecimal(message)) {
				throw new ErrorCodeException(-4084);
			}
			// The hex length must be even and at most 1024 characters, which is at most 512 bytes.
			if (message.length() % 2 != 0 || message.length() > 1024) {
				throw new ErrorCodeException(-4083);
			}

			DigipassActivator activator = DataCodec.decodePair(digipassStaticVector, digipassArray);

			if (!activator.state.hasSecondaryKey) {
				throw new ErrorCodeException(-4079);
			}

			// Build the message
			byte[] nonce = UtilitiesSDK.generateRandomByteArray(8).getOutputData();
			String nonceString = UtilitiesSDK.bytesToHexa(nonce);
			SecureChannelMessage secureChannelMessage = new SecureChannelMessage();
			secureChannelMessage.protocolVersion = 0;
			secureChannelMessage.messageType = 36;
			secureChannelMessage.serialNumber = activator.config.serialNumber;
			secureChannelMessage.nonce = nonceString;
			secureChannelMessage.body = message;
			secureChannelMessage.encrypted = false;
			secureChannelMessage.authenticationTag = null;

			// Protection type 0 sends the body unencrypted and without a tag; type 1 encrypts it
			// and adds a MAC.
			if (protectionType == 0) {
				secureChannelMessage.protectionType = 0;
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);
			} else {
				// Encrypted message with mac protection
				secureChannelMessage.protectionType = 1;
				// A placeholder tag is set before the body is encrypted and the raw data is
				// serialized; it is replaced once the real MAC has been computed over that raw
				// data.
				secureChannelMessage.authenticationTag = UtilitiesSDK.decodeString("5DE67825344D7C1CC21395E04CA12736");

				byte[] encryptionKey = SecureChannelCrypto.encryptPayload(activator, pinCode);
				byte[] modifiedEncryptionKey = SecureChannelCrypto.encryptBlock(encryptionKey,
						SecureChannelConstants.Labels.WHITEBOX_CHECK_MSG);
				String encryptedBody = SecureChannelCrypto.cryptMessage(true, secureChannelMessage,
						modifiedEncryptionKey);
				secureChannelMessage.body = encryptedBody;
				secureChannelMessage.encrypted = true;
				UtilitiesSDK.resetBytesArray(modifiedEncryptionKey);
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);

				// Separate keys are derived from one base key through different labels: one for
				// encryption and one for the MAC.
				modifiedEncryptionKey = SecureChannelCrypto.encryptBlock(encryptionKey,
						SecureChannelConstants.Labels.WHITEBOX_MASTER_KEY);
				UtilitiesSDK.resetBytesArray(encryptionKey);

				String authenticationTag = SecureChannelCrypto.computeMacTag(secureChannelMessage,
						modifiedEncryptionKey);
				UtilitiesSDK.resetBytesArray(modifiedEncryptionKey);
				secureChannelMessage.authenticationTag = authenticationTag;
				// The raw data is regenerated so that it carries the final authentication tag.
				secureChannelMessage.rawData = SecureChannelCrypto.generateMessage(secureChannelMessage);
			}
			response = new SecureChannelGenerateResponse(0, secureChannelMessage);
		} catch (ErrorCodeException e) {
			response = new SecureChannelGenerateResponse(e.getErrorCode());
		} catch (Exception e) {
			response = new SecureChannelGenerateResponse(-4999, e);
		}
		return response;
	}

	/**
	 * Maps the platform, detected by probing whether named classes can be loaded, to a variant
	 * byte. Any failure, including errors thrown while loading a class, falls back to 0x01.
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
			throws ErrorCodeException {
		// The session checks run in this order: null message, empty PIN, decode, secure channel
		// enabled, and finally a serial number match.
		DigipassActivator activator = validateSession(staticVector, digipassArray, secureChannelMessage,
				pinCode);

		if (supportsClearProtection && !activator.state.hasSecondaryKey) {
			throw new ErrorCodeException(-4079);
		}

		byte[] encryptionKey;
		byte[] sharedMACPart;
		byte[] sharedEncryptionPart;
		// Each mode uses its own key direction and its own pair of labels for the MAC key and the
		// encryption key.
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
		// The MAC is verified before the body is decrypted.
		SecureChannelCrypto.verifyAuthenticationTag(secureChannelMessage, encryptedWhiteboxValue);
		UtilitiesSDK.resetBytesArray(encryptedWhiteboxValue);

		// Decrypt the message body
		encryptedWhiteboxValue = SecureChannelCrypto.encryptBlock(encryptionKey, sharedEncryptionPart);
		UtilitiesSDK.resetBytesArray(encryptionKey);

		String encryptedData = SecureChannelCrypto.cryptMessage(false, secureChannelMessage, encryptedWhiteboxValue);
		// The caller's message object is mutated: body now holds the plaintext.
		secureChannelMessage.body = encryptedData;
		secureChannelMessage.encrypted = false;
		UtilitiesSDK.resetBytesArray(encryptedWhiteboxValue);

		return activator;
	}

	private static DigipassActivator validateSession(byte[] staticVector, byte[] digipassArray,
			SecureChannelMessage secureChannelMessage, String pinCode) throws ErrorCodeException {
		if (secureChannelMessage == null) {
			throw new ErrorCodeException(-4067);
		}
		if (UtilitiesSDK.isNullOrEmpty(pinCode)) {
			throw new ErrorCodeException(-4064);
		}

		DigipassActivator activator = DataCodec.decodePair(staticVector, digipassArray);

		if (!activator.config.secureChannelEnabled) {
			throw new ErrorCodeException(-4075);
		}
		if (!activator.config.serialNumber.equals(secureChannelMessage.serialNumber)) {
			throw new ErrorCodeException(-4076);
		}

		return activator;
	}

	private static byte[] encryptWithTables(byte[] value) {
		// Access the white box algorithm
		new WhiteBoxTables();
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
		// The twelve table references are read together under the class lock; the encryption
		// itself then runs outside that lock.
		synchronized (SecureChannelHelper.class) {
			matrixA = WhiteBoxTables.getMatrixA();
			sboxes = WhiteBoxTables.getInputSboxes();
			typeIA = WhiteBoxTables.getTypeIAs();
			typeIVIA = WhiteBoxTables.getTypeIVIAs();
			typeII = WhiteBoxTables.getTypeIIs();
			typeIVII = WhiteBoxTables.getTypeIVIIs();
			typeIII = WhiteBoxTables.getTypeIIIs();
			typeIVIII = WhiteBoxTables.getTypeIVIIIs();
			typeIB = WhiteBoxTables.getTypeIBs();
			typeIVIB = WhiteBoxTables.getTypeIVIBs();
			matrixB = WhiteBoxTables.getMatrixB();
			sboxesInv = WhiteBoxTables.getOutputSboxInv();
		}
		return UtilitiesSDK.encryptAESBlock(matrixA, sboxes, typeIA, typeIVIA, typeII, typeIVII, typeIII, typeIVIII,
				typeIB, typeIVIB, matrixB, sboxesInv, value).getOutputData();
	}
}
