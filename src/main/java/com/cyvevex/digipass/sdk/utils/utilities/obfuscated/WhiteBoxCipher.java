package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.obfuscated.WhiteBoxAes;

/**
 * White-box AES helpers of the Utilities SDK, built on the table-driven AES-CTR of WhiteBoxAes.
 */
public final class WhiteBoxCipher {

	/** Built-in AES master key (placeholder key material). */
	private static final byte[] MASTER_KEY = new byte[16];

	/**
	 * Static helpers only; not instantiable.
	 */
	private WhiteBoxCipher() {}

	/**
	 * Encrypts one 16-byte block with the white-box tables: the CTR keystream of a counter block
	 * is the AES encryption of that block, so the block is used as counter over 16 zero bytes.
	 */
	public static UtilitiesSDKCryptoResponse encryptBlock(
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
		// 3 and 4 are CRYPT_MECHANISM_AES and CRYPT_MODE_CTR. dataIn goes in the counter position,
		// so the output is the keystream of that block.
		return WhiteBoxAes.whiteBoxEncryptCtr((byte) 3, (byte) 4, initial_encoding, typeIA_input_sbox, typeIAs,
				typeIV_IAs, typeIIs, typeIV_IIs, typeIIIs, typeIV_IIIs, typeIBs, typeIV_IBs, final_decoding,
				typeIB_output_sbox_inv, dataIn, new byte[16]);
	}

	/**
	 * AES-CTR with the built-in master key; encryption and decryption are the same operation.
	 */
	public static UtilitiesSDKCryptoResponse applyAESCTRWithMasterKey(final byte[] initialVector, final byte[] dataIn) {
		// Same mechanism and mode codes. The initialVector is the first counter block.
		return UtilitiesSDK.encrypt((byte) 3, (byte) 4, MASTER_KEY, initialVector, dataIn);
	}
}
