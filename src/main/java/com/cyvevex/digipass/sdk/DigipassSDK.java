package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OtpEngine;
import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelHelper;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * Class that offers the main SDK functionalities.
 */
public final class DigipassSDK {
    /**
     * Version of the DIGIPASS SDK.
     */
    public static final String VERSION = "4.12.2";
    /**
     * The class offers only static methods, and the private constructor blocks instantiation.
     */
    private DigipassSDK() {
    }
    /**
     * Offline activation of a DP with a fingerprint of the application.
     *
     * @param staticVector
     *            : static vector.
     * @param serialNumberSuffix
     *            : suffix of the serial number.
     * @param activationCode
     *            : activation code.
     * @param erc
     *            : check sum of the code.
     * @param activationPassword
     *            : activation password.
     * @param password
     *            : the password.
     * @param platformFingerprint
     *            : fingerprint of the application.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOfflineWithFingerprint(
            final String staticVector,
            final String serialNumberSuffix,
            final String activationCode,
            final String erc,
            final String activationPassword,
            final String password,
            final String platformFingerprint,
            final byte[] dynamicVector) {
        // For activate, the arguments after the password are as follows: the key is null and the
        // key flag false, so the password is the secret. The next false marks an activation that
        // is not DPPlus. The fingerprint and dynamic vector follow.
        return DigipassActivator.activate(
                staticVector,
                serialNumberSuffix,
                activationCode,
                erc,
                activationPassword,
                password,
                null,
                false,
                false,
                platformFingerprint,
                dynamicVector);
    }
    /**
     * Offline activation of a DP without fingerprint.
     *
     * @param staticVector
     *            : static vector.
     * @param serialNumberSuffix
     *            : suffix of the serial number.
     * @param activationCode
     *            : activation code.
     * @param erc
     *            : check sum of the code.
     * @param activationPassword
     *            : activation password.
     * @param password
     *            : the password.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOffline(
            final String staticVector,
            final String serialNumberSuffix,
            final String activationCode,
            final String erc,
            final String activationPassword,
            final String password,
            final byte[] dynamicVector) {
        // This method delegates with a null fingerprint, so the two offline methods share one
        // path.
        return activateOfflineWithFingerprint(
                staticVector,
                serialNumberSuffix,
                activationCode,
                erc,
                activationPassword,
                password,
                null,
                dynamicVector);
    }
    /**
     * Online activation of a DP with a fingerprint of the application.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param password
     *            : the password chosen by the end-user
     * @param platformFingerprint
     *            : fingerprint of the application.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOnlineWithFingerprint(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final String password,
            final String platformFingerprint,
            final byte[] dynamicVector) {
        // activateFromMessage takes the same trailing arguments as activate: key, key flag, DPPlus
        // flag, fingerprint and dynamic vector.
        return DigipassActivator.activateFromMessage(
                xfad,
                xerc,
                activationPassword,
                nonce,
                password,
                null,
                false,
                false,
                platformFingerprint,
                dynamicVector);
    }
    /**
     * Online activation of a DP without fingerprint.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param password
     *            : the password chosen by the end-user
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation
     */
    public static ActivationResponse activateOnline(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final String password,
            final byte[] dynamicVector) {
        // This method delegates with a null fingerprint.
        return activateOnlineWithFingerprint(
                xfad,
                xerc,
                activationPassword,
                nonce,
                password,
                null,
                dynamicVector);
    }
    /**
     * Generates a response OTP.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseOnly(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // In this call the password is the secret and the key flag is false. The challenge and
        // data fields are null with their flags false, which gives the response-only mode. The
        // server key is absent and its flag false, so this is not enhanced security. The score is
        // SCORE_MIN with the score flag false, so the score is not applied. Each value travels
        // next to its boolean flag, so a value and its flag must be changed together.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                null,
                false,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a response OTP from a challenge.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param challenge
     *            : the challenge
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseFromChallenge(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String challenge,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // This is the same as response-only, except that the challenge is supplied and its flag is
        // set. Only one of the challenge and data-field pairs is enabled per call.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                challenge,
                true,
                null,
                false,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a signature from data fields.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param dataFields
     *            : input data fields
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateSignature(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String[] dataFields,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // Here the data-field pair is enabled and the challenge pair stays disabled. The fields
        // are passed as given, and this method does not check their count or length.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                dataFields,
                true,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * @param password
     *            The password to check
     *
     * @return true if the password is weak, else false.
     */
    public static boolean isPasswordWeak(final String password) {
        // This method checks the password only for weakness. It reads no vectors and does not
        // validate the password against a DIGIPASS.
        return OtpEngine.isTrivialPin(password);
    }
    /**
     * Validate the given password.
     *
     * @param staticVector
     *            : static vector used to activate the DP
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call
     * @param password
     *            : the password
     * @param platformFingerprint
     *            : fingerprint of the application.
     * @return the response of password checking.
     */
    public static ValidationResponse validatePasswordWithFingerprint(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password,
            final String platformFingerprint) {
        // The response reports the outcome of the check. This method adds no lock or retry
        // handling of its own.
        return OtpEngine.validate(staticVector, dynamicVector, password, platformFingerprint);
    }
    /**
     * Validate the given password.
     *
     * @param staticVector
     *            : static vector used to activate the DP
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call
     * @param password
     *            : the password
     * @return the response of password checking.
     */
    public static ValidationResponse validatePassword(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password) {
        // This method delegates with a null fingerprint.
        return validatePasswordWithFingerprint(staticVector, dynamicVector, password, null);
    }
    /**
     * Assign a new password to the product.
     *
     * @param staticVector
     *            : static vector used to activate the DP
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call
     * @param oldPassword
     *            : the old password
     * @param newPassword
     *            : the new password
     * @param platformFingerprint
     *            : platform fingerprint
     * @return the response of password changing, content of <code>newDynamicVector</code> to be
     *         kept as a replacement of provided <code>dynamicVector</code>
     */
    public static GenericResponse changePasswordWithFingerprint(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String oldPassword,
            final String newPassword,
            final String platformFingerprint) {
        // Callers must keep the new dynamic vector from the response and discard the old one.
        return OtpEngine.authenticateUser(
                staticVector,
                dynamicVector,
                oldPassword,
                newPassword,
                platformFingerprint);
    }
    /**
     * Assign a new password to the product.
     *
     * @param staticVector
     *            : static vector used to activate the DP
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call
     * @param oldPassword
     *            : the old password
     * @param newPassword
     *            : the new password
     * @return the response of password changing, content of <code>newDynamicVector</code> to be
     *         kept as a replacement of provided <code>dynamicVector</code>
     */
    public static GenericResponse changePassword(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String oldPassword,
            final String newPassword) {
        // This method delegates with a null fingerprint.
        return changePasswordWithFingerprint(
                staticVector,
                dynamicVector,
                oldPassword,
                newPassword,
                null);
    }
    /**
     * Offline activation of a DP using a specific encryption key.
     *
     * @param staticVector
     *            : static vector.
     * @param serialNumberSuffix
     *            : suffix of the serial number.
     * @param activationCode
     *            : activation code.
     * @param erc
     *            : check sum of the code.
     * @param activationPassword
     *            : activation password.
     * @param encryptionKey
     *            : encryption key.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOfflineWithKey(
            final String staticVector,
            final String serialNumberSuffix,
            final String activationCode,
            final String erc,
            final String activationPassword,
            final byte[] encryptionKey,
            final byte[] dynamicVector) {
        // This call passes a null password and the key with its flag set to true. The DPPlus flag
        // is false, and the fingerprint is always null in the key variants.
        return DigipassActivator.activate(
                staticVector,
                serialNumberSuffix,
                activationCode,
                erc,
                activationPassword,
                null,
                encryptionKey,
                true,
                false,
                null,
                dynamicVector);
    }
    /**
     * Online activation of a DP using a specific encryption key.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param encryptionKey
     *            : encryption key.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOnlineWithKey(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final byte[] encryptionKey,
            final byte[] dynamicVector) {
        // This is the online key form. The password is null, the key flag is true, and the DPPlus
        // flag is false.
        return DigipassActivator.activateFromMessage(
                xfad,
                xerc,
                activationPassword,
                nonce,
                null,
                encryptionKey,
                true,
                false,
                null,
                dynamicVector);
    }
    /**
     * Generates a response OTP using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseOnlyWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // In the key variants the password slot is null and the encryption key is passed with its
        // flag set to true. The password and the key are alternatives, and only one of them is
        // supplied per call.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                null,
                false,
                null,
                false,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a response OTP from a challenge using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param challenge
     *            : the challenge
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseFromChallengeWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String challenge,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // This call passes the key instead of the password and enables the challenge pair, with
        // the other settings as in the non-key variant.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                challenge,
                true,
                null,
                false,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a signature from data fields using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param dataFields
     *            : input data fields
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateSignatureWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String[] dataFields,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // This call passes the key instead of the password and enables the data-field pair.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                null,
                false,
                dataFields,
                true,
                platformFingerprint,
                null,
                false,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Change the encryption key of the product.
     *
     * @param staticVector
     *            : static vector used to activate the DP
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call
     * @param oldKey
     *            : the old encryption key
     * @param newKey
     *            : the new encryption key
     * @return the response of key changing, content of <code>newDynamicVector</code> to be kept as
     *         a replacement of provided <code>dynamicVector</code>
     */
    public static GenericResponse changeEncryptionKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final byte[] oldKey,
            final byte[] newKey) {
        // Callers must keep the new dynamic vector from the response. The key change is carried
        // out by OtpEngine.synchronize.
        return OtpEngine.synchronize(
                staticVector,
                dynamicVector,
                oldKey,
                newKey);
    }
    /**
     * Generates a response OTP in enhanced security mode.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param password
     *            : password of the end-user
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseOnlyES(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // Enhanced security mode differs only in passing serverPublicKey with its flag set to
        // true. The rest matches generateResponseOnly.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                null,
                false,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a response OTP from a challenge in enhanced security mode.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param challenge
     *            : the challenge
     * @param password
     *            : password of the end-user
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseFromChallengeES(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String challenge,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // This is the enhanced security form of the challenge call. The server key and its flag
        // are set, and the challenge pair is enabled.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                challenge,
                true,
                null,
                false,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a signature from data fields in enhanced security mode.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param dataFields
     *            : input data fields
     * @param password
     *            : password of the end-user
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateSignatureES(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String[] dataFields,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // This is the enhanced security form of the signature call. The server key and the
        // data-field pair are both enabled.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                dataFields,
                true,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a response OTP in enhanced security mode using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseOnlyESWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // This call combines the key secret, with the password null, and enhanced security mode.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                null,
                false,
                null,
                false,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a response OTP from a challenge in enhanced security mode using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param challenge
     *            : the challenge
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateResponseFromChallengeESWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String challenge,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // This call combines the key secret, enhanced security mode and the challenge pair.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                challenge,
                true,
                null,
                false,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates a signature from data fields in enhanced security mode using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param dataFields
     *            : input data fields
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param serverPublicKey
     *            : the server public key
     * @param platformFingerprint
     *            : the fingerprint
     *
     * @return the response of request generation
     */
    public static GenerationResponse generateSignatureESWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String[] dataFields,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String serverPublicKey,
            final String platformFingerprint) {
        // This call combines the key secret, enhanced security mode and the data-field pair.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                null,
                false,
                dataFields,
                true,
                platformFingerprint,
                serverPublicKey,
                true,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Offline DPPlus activation of a DP with a fingerprint of the application.
     *
     * @param staticVector
     *            : static vector.
     * @param serialNumberSuffix
     *            : suffix of the serial number.
     * @param activationCode
     *            : activation code.
     * @param erc
     *            : check sum of the code
     * @param activationPassword
     *            : activation password
     * @param password
     *            : the password
     * @param platformFingerprint
     *            : fingerprint of the application
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOfflineDPPlusWithFingerprint(
            final String staticVector,
            final String serialNumberSuffix,
            final String activationCode,
            final String erc,
            final String activationPassword,
            final String password,
            final String platformFingerprint,
            final byte[] dynamicVector) {
        // This call is the same as activateOfflineWithFingerprint, except that the DPPlus flag is
        // true.
        return DigipassActivator.activate(
                staticVector,
                serialNumberSuffix,
                activationCode,
                erc,
                activationPassword,
                password,
                null,
                false,
                true,
                platformFingerprint,
                dynamicVector);
    }
    /**
     * Offline DPPlus activation of a DP using a specific encryption key.
     *
     * @param staticVector
     *            : static vector.
     * @param serialNumberSuffix
     *            : suffix of the serial number.
     * @param activationCode
     *            : activation code.
     * @param erc
     *            : check sum of the code.
     * @param activationPassword
     *            : activation password
     * @param encryptionKey
     *            : encryption key.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOfflineDPPlusWithKey(
            final String staticVector,
            final String serialNumberSuffix,
            final String activationCode,
            final String erc,
            final String activationPassword,
            final byte[] encryptionKey,
            final byte[] dynamicVector) {
        // This is the DPPlus key form. The key flag is true and the DPPlus flag is true.
        return DigipassActivator.activate(
                staticVector,
                serialNumberSuffix,
                activationCode,
                erc,
                activationPassword,
                null,
                encryptionKey,
                true,
                true,
                null,
                dynamicVector);
    }
    /**
     * Online DPPlus activation of a DP with a fingerprint of the application.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param password
     *            : the password chosen by the end-user
     * @param platformFingerprint
     *            : fingerprint of the application.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOnlineDPPlusWithFingerprint(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final String password,
            final String platformFingerprint,
            final byte[] dynamicVector) {
        // This call is the same as activateOnlineWithFingerprint, except that the DPPlus flag is
        // true.
        return DigipassActivator.activateFromMessage(
                xfad,
                xerc,
                activationPassword,
                nonce,
                password,
                null,
                false,
                true,
                platformFingerprint,
                dynamicVector);
    }
    /**
     * Online DPPlus activation of a DP without fingerprint.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param password
     *            : the password chosen by the end-user
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOnlineDPPlus(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final String password,
            final byte[] dynamicVector) {
        // This method delegates with a null fingerprint.
        return activateOnlineDPPlusWithFingerprint(
                xfad,
                xerc,
                activationPassword,
                nonce,
                password,
                null,
                dynamicVector);
    }
    /**
     * Online DPPlus activation of a DP with a given encryption key.
     *
     * @param xfad
     *            : activation file (xfad)
     * @param xerc
     *            : xerc sent with the xfad
     * @param activationPassword
     *            : activation password
     * @param nonce
     *            : nonce
     * @param encryptionKey
     *            : encryption key.
     * @param dynamicVector
     *            : dynamic vector.
     * @return the response of the activation.
     */
    public static ActivationResponse activateOnlineDPPlusWithKey(
            final String xfad,
            final String xerc,
            final String activationPassword,
            final String nonce,
            final byte[] encryptionKey,
            final byte[] dynamicVector) {
        // This is the online DPPlus key form. The key flag is true and the DPPlus flag is true.
        return DigipassActivator.activateFromMessage(
                xfad,
                xerc,
                activationPassword,
                nonce,
                null,
                encryptionKey,
                true,
                true,
                null,
                dynamicVector);
    }
    /**
     * Parse a message from secure channel.
     *
     * @param message
     *            the secure channel message as transmitted to the SDK
     * @return A SecureChannelParseResponse containing the result
     */
    public static SecureChannelParseResponse parseSecureChannelMessage(
            final String message) {
        // Parsing needs no vectors. The parsed message is then passed to the multi-device and
        // decryption calls.
        return DigipassActivator.parseSecureChannel(message);
    }
    /**
     * Activates a license for multi-device support.
     *
     * @param secureChannelMessage
     *            Secure channel message to activate the license
     * @param staticVector
     *            The static vector
     * @param platformFingerprint
     *            The fingerprint used
     * @param jailbreakStatus
     *            The result of the jailbreak check
     * @param clientServerTimeShift
     *            The time difference between the client and server time
     * @return A response containing the result
     */
    public static MultiDeviceLicenseActivationResponse multiDeviceActivateLicense(
            final SecureChannelMessage secureChannelMessage,
            final String staticVector,
            final String platformFingerprint,
            final byte jailbreakStatus,
            final long clientServerTimeShift) {
        // The jailbreak status is expected to be one of the JAILBREAK_STATUS constants and is
        // passed on unchanged.
        return SecureChannelHelper.activateLicense(
                secureChannelMessage,
                staticVector,
                platformFingerprint,
                jailbreakStatus,
                clientServerTimeShift);
    }
    /**
     * Activates an instance for multi-device support.
     *
     * @param staticVector
     *            The static vector
     * @param dynamicVector
     *            The dynamic vector
     * @param secureChannelMessage
     *            The secure channel message
     * @param password
     *            The password to activate the instance
     * @param platformFingerprint
     *            The fingerprint to set on the instance
     * @return A response object containing the new dynamic vector
     */
    public static ActivationResponse multiDeviceActivateInstance(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final String password,
            final String platformFingerprint) {
        // The instance is activated with the password as the secret, so the key is null and its
        // flag false.
        return SecureChannelHelper.activateInstance(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                password,
                null,
                false,
                platformFingerprint);
    }
    /**
     * Activates an instance for multi-device support using a given encryption key.
     *
     * @param staticVector
     *            The static vector
     * @param dynamicVector
     *            The dynamic vector
     * @param secureChannelMessage
     *            The secure channel message
     * @param encryptionKey
     *            The encryption key
     * @param platformFingerprint
     *            The fingerprint to set on the instance
     * @return A response object containing the new dynamic vector
     */
    public static ActivationResponse multiDeviceActivateInstanceWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final byte[] encryptionKey,
            final String platformFingerprint) {
        // The instance is activated with the key as the secret, so the password is null and its
        // flag true.
        return SecureChannelHelper.activateInstance(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                null,
                encryptionKey,
                true,
                platformFingerprint);
    }
    /**
     * Decrypts the body of secure channel message
     *
     * @param staticVector
     *            The static vector
     * @param dynamicVector
     *            The dynamic vector of the device
     * @param secureChannelMessage
     *            The secure channel message
     * @param platformFingerprint
     *            The platform fingerprint
     * @return A secure channel decryption response containing the result
     */
    public static SecureChannelDecryptionResponse decryptSecureChannelMessageBody(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final String platformFingerprint) {
        return SecureChannelHelper.decryptBody(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                platformFingerprint);
    }
    /**
     * Generates an OTP from a secure channel message
     *
     * @param staticVector
     *            The static vector
     * @param dynamicVector
     *            The dynamic vector of the device
     * @param secureChannelMessage
     *            The secure channel message
     * @param password
     *            The password
     * @param clientServerTimeShift
     *            The time difference between the client and server time
     * @param cryptoApplicationIndex
     *            The crypto application to generate for
     * @param platformFingerprint
     *            The platform fingerprint
     * @return A generation response containing the OTP
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessage(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // The secret is the password here, so the key is null and its flag false. No score is
        // applied, because the value is SCORE_MIN and the flag is false.
        return SecureChannelHelper.generateSignatureFromMessage(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                password,
                null,
                false,
                clientServerTimeShift,
                cryptoApplicationIndex,
                platformFingerprint,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generates an OTP from a secure channel message using a given encryption key.
     *
     * @param staticVector
     *            The static vector
     * @param dynamicVector
     *            The dynamic vector of the device
     * @param secureChannelMessage
     *            The secure channel message
     * @param encryptionKey
     *            The encryption key on application side
     * @param clientServerTimeShift
     *            The time difference between the client and server time
     * @param cryptoApplicationIndex
     *            The crypto application to generate for
     * @param platformFingerprint
     *            The platform fingerprint
     * @return A generation response containing the OTP
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint) {
        // The key variant uses a null password and passes the key with its flag set to true.
        return SecureChannelHelper.generateSignatureFromMessage(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                null,
                encryptionKey,
                true,
                clientServerTimeShift,
                cryptoApplicationIndex,
                platformFingerprint,
                DigipassSDKConstants.SCORE_MIN,
                false);
    }
    /**
     * Generate a secure channel information message.
     *
     * @param staticVector
     *            The static vector used to generate the message
     * @param dynamicVector
     *            The dynamic vector used to generate the message
     * @param secureChannelMessageBody
     *            the message body to send
     * @param protectionType
     *            : the protection type, one of the SECURE_CHANNEL_MESSAGE_PROTECTION constants of
     *            DigipassSDKConstants.
     * @param platformFingerprint
     *            : the platform fingerprint
     * @return a SecureChannelGenerateResponse with the generated information message.
     */
    public static SecureChannelGenerateResponse generateSecureChannelInformationMessage(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String secureChannelMessageBody,
            final byte protectionType,
            final String platformFingerprint) {
        // protectionType is expected to be one of the SECURE_CHANNEL_MESSAGE_PROTECTION constants.
        // This method passes it on without checking it.
        return SecureChannelHelper.generateMessage(
                staticVector,
                dynamicVector,
                secureChannelMessageBody,
                protectionType,
                platformFingerprint);
    }
    /**
     * Generates a response OTP. This version of the call takes the score as input.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     * @param score
     *            : a score included in the result when generating an OTP.
     *
     * @return the response of request generation.
     */
    public static GenerationResponse generateResponseOnlyWithScore(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final byte score) {
        // The score variants pass the caller's score with the score flag set to true. All other
        // generate calls pass SCORE_MIN with the flag false, so in those calls the SCORE_MIN value
        // is only a placeholder. This method does not check the score against SCORE_MIN to
        // SCORE_MAX.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                null,
                false,
                platformFingerprint,
                null,
                false,
                score,
                true);
    }
    /**
     * Generates a response OTP from a challenge. This version of the call takes the score as input.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param challenge
     *            : the challenge
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     * @param score
     *            : a score included in the result when generating an OTP.
     *
     * @return the response of request generation.
     */
    public static GenerationResponse generateResponseFromChallengeWithScore(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String challenge,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final byte score) {
        // This call passes the caller's score with the flag set, together with the challenge pair.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                challenge,
                true,
                null,
                false,
                platformFingerprint,
                null,
                false,
                score,
                true);
    }
    /**
     * Generates a signature from data fields. This version of the call takes the score as input.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param dataFields
     *            : input data fields
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     * @param score
     *            : a score included in the result when generating an OTP.
     *
     * @return the response of request generation.
     */
    public static GenerationResponse generateSignatureWithScore(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String[] dataFields,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final byte score) {
        // This call passes the caller's score with the flag set, together with the data-field
        // pair.
        return OtpGenerator.generate(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                null,
                false,
                dataFields,
                true,
                platformFingerprint,
                null,
                false,
                score,
                true);
    }
    /**
     * Generates a signature based on the contents of a secure channel message. This version of the
     * call takes the score as input.
     *
     * @param staticVector
     *            : personalization string of the product
     * @param dynamicVector
     *            : activation data
     * @param secureChannelMessage
     *            The secure channel message to use to generate the signature.
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one
     * @param cryptoApplicationIndex
     *            : the crypto application index
     * @param platformFingerprint
     *            : the fingerprint
     * @param score
     *            : a score included in the result when generating an OTP.
     *
     * @return the response of request generation.
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScore(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final SecureChannelMessage secureChannelMessage,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final byte score) {
        // This call passes the caller's score with the flag set. The other secure channel
        // signature calls pass SCORE_MIN with the flag false.
        return SecureChannelHelper.generateSignatureFromMessage(
                staticVector,
                dynamicVector,
                secureChannelMessage,
                password,
                null,
                false,
                clientServerTimeShift,
                cryptoApplicationIndex,
                platformFingerprint,
                score,
                true);
    }
    /**
     * Generate an hash.
     *
     * @param mechanism
     *            : hash algorithm we must use. Use one of the following constants :
     *            DigipassSDKConstants.HASH_MD5 for MD5 DigipassSDKConstants.HASH_SHA_1 for SHA-1
     *            DigipassSDKConstants.HASH_SHA_256 for SHA-256.
     * @param dataIn
     *            : input data we want to hash.
     * @return the response of the hash.
     */
    public static CryptoResponse hash(final byte mechanism, final byte[] dataIn) {
        // UtilitiesSDK reports errors in its own code range, and this method translates them to
        // the DIGIPASS SDK range so that callers see one code space. Only -4205 and -4201 are
        // mapped for hashing. Any other non-zero code falls through to -4999, so a new utilities
        // error reaches the caller as -4999 until a case is added here.
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(mechanism, dataIn);
        // Map the utilities return code to the DIGIPASS SDK return code
        final int returnCode;
        // The mapping keeps the last two digits and moves the code from the -42xx range to the
        // -40xx range, for example -4201 to -4051 and -4205 to -4055. The offset is not uniform,
        // so each case must be written out: -4206 maps to -4056, but -4207 maps to -4059.
        switch (response.getReturnCode()) {
            case -4205:
                returnCode = DigipassSDKReturnCodes.INPUT_DATA_NULL;
                break;
            case -4201:
                returnCode = DigipassSDKReturnCodes.CRYPTO_MECANISM_INVALID;
                break;
            case 0:
                returnCode = 0;
                break;
            default:
                returnCode = DigipassSDKReturnCodes.UNKNOWN_ERROR;
                break;
        }
        // The output data is passed through unchanged whatever the return code is. Callers must
        // check the return code before using the output.
        return new CryptoResponse(returnCode, response.getOutputData());
    }
    /**
     * Encrypt data.
     *
     * @param mechanism
     *            : cipher algorithm we must use. Use one of the following constants :
     *            DigipassSDKConstants.CIPHER_MECHANISM_AES, for AES
     *            DigipassSDKConstants.CIPHER_MECHANISM_DES, for DES
     *            DigipassSDKConstants.CIPHER_MECHANISM_DES3, for 3-DES
     * @param mode
     *            : cipher mode we must use. Use one of the following constants
     *            DigipassSDKConstants.CIPHER_MODE_CBC, for CBC
     *            DigipassSDKConstants.CIPHER_MODE_CFB, for CFB
     *            DigipassSDKConstants.CIPHER_MODE_CTR, for CTR
     *            DigipassSDKConstants.CIPHER_MODE_ECB, for ECB
     * @param key
     *            : key used to encrypt data.
     * @param initialVector
     *            : initialization vector.
     * @param dataIn
     *            : input data we want to encrypt.
     * @return the response of the cipher.
     */
    public static CryptoResponse encrypt(
            final byte mechanism,
            final byte mode,
            final byte[] key,
            final byte[] initialVector,
            final byte[] dataIn) {
        // The return codes follow the same translation as in hash, but encryption can also report
        // -4202, -4203, -4204, -4206 and -4207, so this switch has more cases.
        final UtilitiesSDKCryptoResponse response =
                UtilitiesSDK.encrypt(mechanism, mode, key, initialVector, dataIn);
        // Map the utilities return code to the DIGIPASS SDK return code
        final int returnCode;
        // This switch must be kept identical to the one in decrypt, because both read from the
        // same utilities code space. A case added to one and not the other makes the same failure
        // surface as different SDK codes.
        switch (response.getReturnCode()) {
            // Note that -4207 maps to -4059, not -4057. This case breaks the pattern that the
            // other cases follow.
            case -4207:
                returnCode = DigipassSDKReturnCodes.INITIAL_VECTOR_INCORRECT_LENGTH;
                break;
            case -4206:
                returnCode = DigipassSDKReturnCodes.INPUT_DATA_INCORRECT_LENGTH;
                break;
            case -4205:
                returnCode = DigipassSDKReturnCodes.INPUT_DATA_NULL;
                break;
            case -4204:
                returnCode = DigipassSDKReturnCodes.KEY_INCORRECT_LENGTH;
                break;
            case -4203:
                returnCode = DigipassSDKReturnCodes.KEY_NULL;
                break;
            case -4202:
                returnCode = DigipassSDKReturnCodes.CRYPTO_MODE_INVALID;
                break;
            case -4201:
                returnCode = DigipassSDKReturnCodes.CRYPTO_MECANISM_INVALID;
                break;
            case 0:
                returnCode = 0;
                break;
            // Any utilities code not listed, including a new one, becomes -4999.
            default:
                returnCode = DigipassSDKReturnCodes.UNKNOWN_ERROR;
                break;
        }
        // The output data is returned even on failure, so callers must check the return code
        // first.
        return new CryptoResponse(returnCode, response.getOutputData());
    }
    /**
     * Decrypt data.
     *
     * @param mechanism
     *            : cipher algorithm we must use. Use one of the following constants :
     *            DigipassSDKConstants.CIPHER_MECHANISM_AES, for AES
     *            DigipassSDKConstants.CIPHER_MECHANISM_DES, for DES
     *            DigipassSDKConstants.CIPHER_MECHANISM_DES3, for 3-DES
     * @param mode
     *            : cipher mode we must use. Use one of the following constants
     *            DigipassSDKConstants.CIPHER_MODE_CBC, for CBC
     *            DigipassSDKConstants.CIPHER_MODE_CFB, for CFB
     *            DigipassSDKConstants.CIPHER_MODE_CTR, for CTR
     *            DigipassSDKConstants.CIPHER_MODE_ECB, for ECB
     * @param key
     *            : key used to decrypt data.
     * @param initialVector
     *            : initialization vector.
     * @param dataIn
     *            : input data we want to decrypt.
     * @return the response of the decipher.
     */
    public static CryptoResponse decrypt(
            final byte mechanism,
            final byte mode,
            final byte[] key,
            final byte[] initialVector,
            final byte[] dataIn) {
        // This method uses the same mapping as encrypt. Keep the two switches in step.
        final UtilitiesSDKCryptoResponse response =
                UtilitiesSDK.decrypt(mechanism, mode, key, initialVector, dataIn);
        // Map the utilities return code to the DIGIPASS SDK return code
        final int returnCode;
        // The cases mirror encrypt, including -4207 mapping to -4059.
        switch (response.getReturnCode()) {
            case -4207:
                returnCode = DigipassSDKReturnCodes.INITIAL_VECTOR_INCORRECT_LENGTH;
                break;
            case -4206:
                returnCode = DigipassSDKReturnCodes.INPUT_DATA_INCORRECT_LENGTH;
                break;
            case -4205:
                returnCode = DigipassSDKReturnCodes.INPUT_DATA_NULL;
                break;
            case -4204:
                returnCode = DigipassSDKReturnCodes.KEY_INCORRECT_LENGTH;
                break;
            case -4203:
                returnCode = DigipassSDKReturnCodes.KEY_NULL;
                break;
            case -4202:
                returnCode = DigipassSDKReturnCodes.CRYPTO_MODE_INVALID;
                break;
            case -4201:
                returnCode = DigipassSDKReturnCodes.CRYPTO_MECANISM_INVALID;
                break;
            case 0:
                returnCode = 0;
                break;
            // Any unlisted utilities code collapses to -4999.
            default:
                returnCode = DigipassSDKReturnCodes.UNKNOWN_ERROR;
                break;
        }
        // As in encrypt, the output data is returned unchanged whatever the return code is.
        return new CryptoResponse(returnCode, response.getOutputData());
    }
    /**
     * Enable the given application.
     *
     * @param staticVector
     *            : static vector used to activate the DP.
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call.
     * @param cryptoApplicationIndex
     *            : the crypto application index.
     * @return the response of the application enabled, content of <code>newDynamicVector</code> to
     *         be kept as a replacement of provided <code>dynamicVector</code>
     */
    public static ManageApplicationResponse enableApplication(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final int cryptoApplicationIndex) {
        // The application is enabled by passing true. Callers must store the returned dynamic
        // vector in place of the old one.
        return DigipassActivator.setApplicationEnabled(
                staticVector,
                dynamicVector,
                cryptoApplicationIndex,
                true);
    }
    /**
     * Disable the given application.
     *
     * @param staticVector
     *            : static vector used to activate the DP.
     * @param dynamicVector
     *            : dynamic vector provided as output of the activation call.
     * @param cryptoApplicationIndex
     *            : the crypto application index.
     * @return the response of the application disabled, content of <code>newDynamicVector</code> to
     *         be kept as a replacement of provided <code>dynamicVector</code>
     */
    public static ManageApplicationResponse disableApplication(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final int cryptoApplicationIndex) {
        // The application is disabled by passing false. Callers must store the returned dynamic
        // vector.
        return DigipassActivator.setApplicationEnabled(
                staticVector,
                dynamicVector,
                cryptoApplicationIndex,
                false);
    }
    /**
     * Generate a derivation code for a challenge.
     *
     * @param staticVector
     *            : personalization string of the product.
     * @param dynamicVector
     *            : activation data.
     * @param password
     *            : the password
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one.
     * @param cryptoApplicationIndex
     *            : the crypto application index.
     * @param platformFingerprint
     *            : the fingerprint.
     * @param challenge
     *            : the data we want to derive the code from.
     * @return the response of generation.
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final String password,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final String challenge) {
        // The derivation code call uses the password as the secret, so the key is null and its
        // flag false.
        return OtpGenerator.generateDerivationCode(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                password,
                null,
                false,
                challenge,
                platformFingerprint);
    }
    /**
     * Generate a derivation code for a challenge using an encryption key.
     *
     * @param staticVector
     *            : personalization string of the product.
     * @param dynamicVector
     *            : activation data.
     * @param encryptionKey
     *            : encryption key on application side
     * @param clientServerTimeShift
     *            : the difference between the server time and the client one.
     * @param cryptoApplicationIndex
     *            : the crypto application index.
     * @param platformFingerprint
     *            : the fingerprint.
     * @param challenge
     *            : the data we want to derive the code from.
     * @return the response of generation.
     */
    public static GenerateDerivationCodeResponse generateDerivationCodeWithKey(
            final byte[] staticVector,
            final byte[] dynamicVector,
            final byte[] encryptionKey,
            final long clientServerTimeShift,
            final int cryptoApplicationIndex,
            final String platformFingerprint,
            final String challenge) {
        // The derivation code call uses the key as the secret, so the password is null and its
        // flag true.
        return OtpGenerator.generateDerivationCode(
                staticVector,
                dynamicVector,
                clientServerTimeShift,
                cryptoApplicationIndex,
                null,
                encryptionKey,
                true,
                challenge,
                platformFingerprint);
    }
    /**
     * Allows to know more about the device.
     *
     * @param staticVector
     *            The static vector.
     * @param dynamicVector
     *            The dynamic vector.
     * @return A response containing the requested information.
     */
    public static DigipassPropertiesResponse getDigipassProperties(
            final byte[] staticVector,
            final byte[] dynamicVector) {
        // The properties are read from the vectors, so the xfad slot is null. The helper takes
        // either the vector pair or an xfad.
        return DigipassActivator.getDigipassProperties(staticVector, dynamicVector, null);
    }
    /**
     * Allows to know more about the device with its xfad.
     *
     * @param xfad
     *            : the xfad string
     * @return the response of the request.
     */
    public static DigipassPropertiesResponse getDigipassPropertiesFromXFAD(final String xfad) {
        // The properties are read from the xfad alone, so both vectors are null.
        return DigipassActivator.getDigipassProperties(null, null, xfad);
    }
    /**
     * Retrieve the error message of this return code.
     *
     * @param returnCode
     *            the return code.
     * @return the error message of this return code.
     */
    public static String getMessageForReturnCode(final int returnCode) {
        return DigipassActivator.getReturnCodeString(returnCode);
    }
    /**
     * @param serverTimeInSeconds
     *            server time in seconds
     * @return the client server time shift
     */
    public static long computeClientServerTimeShiftFromServerTime(final long serverTimeInSeconds) {
        // The result is the client-server time shift expected by the generate methods as
        // clientServerTimeShift.
        return DigipassActivator.remainingSeconds(serverTimeInSeconds);
    }
}
