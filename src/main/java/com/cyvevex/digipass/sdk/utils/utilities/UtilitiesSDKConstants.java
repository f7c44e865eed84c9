package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Mechanism and mode numbers taken by the {@link UtilitiesSDK} crypto methods.
 */
public interface UtilitiesSDKConstants {

	/** Hash mechanism MD5. */
	byte HASH_MECHANISM_MD5 = 1;
	/** Hash mechanism SHA-1. */
	byte HASH_MECHANISM_SHA1 = 2;
	/** Hash mechanism SHA-256. */
	byte HASH_MECHANISM_SHA256 = 3;

	/** HMAC mechanism HMAC-SHA-256. */
	byte HMAC_MECHANISM_SHA256 = 3;

	/** Key derivation mechanism PBKDF2 with HMAC-SHA-256. */
	byte SKD_MECHANISM_PBKDF2_HMAC_SHA256 = 3;

	/** Cipher algorithm DES. */
	byte CRYPT_MECHANISM_DES = 1;
	/** Cipher algorithm triple DES. */
	byte CRYPT_MECHANISM_DESEDE = 2;
	/** Cipher algorithm AES. */
	byte CRYPT_MECHANISM_AES = 3;

	/** Cipher mode ECB. */
	byte CRYPT_MODE_ECB = 1;
	/** Cipher mode CBC. */
	byte CRYPT_MODE_CBC = 2;
	/** Cipher mode CFB. */
	byte CRYPT_MODE_CFB = 3;
	/** Cipher mode CTR. */
	byte CRYPT_MODE_CTR = 4;
}
