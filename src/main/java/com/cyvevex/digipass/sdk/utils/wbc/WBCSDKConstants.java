package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * Values passed to WBCSDK.encrypt and WBCSDK.decrypt as crypto_mechanism and crypto_mode.
 */
public interface WBCSDKConstants {
	/** AES cryptographic mechanism **/ 
	final byte CRYPTO_MECHANISM_AES = (byte) 0x03;
	
	// Crypto Modes
	final byte CRYPTO_MODE_CTR = (byte) 0x04;
}
