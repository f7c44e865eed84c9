/*
 * Runs white-box AES through a table-driven engine: encrypt checks that a table source was given,
 * copies references to its twelve tables under a lock on the class, and hands them with the IV and
 * data to WhiteBoxAes.whiteBoxEncryptCtr. Any nonzero return code from that call becomes a
 * WBCSDKException. decrypt takes the same path with the same arguments, and every failure leaves
 * as a WBCSDKException carrying a WBCSDKErrorCodes value.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.wbc.obfuscated.WhiteBoxAes;

public class WBCSDK {

	public static final String VERSION = "4.26.3";

	public static byte[] encrypt(byte crypto_mechanism, byte crypto_mode, WBCSDKTables input_wbcsdk_tables, byte[] input_iv, byte[] input_data) throws WBCSDKException {
		try {
			// Basic check(s)
			if (input_wbcsdk_tables == null) {
				throw new WBCSDKException(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
			}

			// Data extraction
			MzdMatrix initialEncoding;
			byte[][][][] typeIA_input_sbox;
			byte[][][][] typeIA;
			byte[][][][][] typeIV_IA;
			byte[][][][][] typeII;
			byte[][][][][][] typeIV_II;
			byte[][][][][] typeIII;
			byte[][][][][][] typeIV_III;
			byte[][][][] typeIB;
			byte[][][][][] typeIV_IB;
			MzdMatrix finalDecoding;
			byte[][][][] typeIB_output_sbox_inv;

			// Table reads from all threads go through one class-wide lock, while the encryption
			// call below runs outside it. An exception from any getter is reported as
			// WBCSDK_TABLES_INVALID, not INTERNAL_ERROR.
			synchronized (WBCSDK.class) {
				try {
					// Retrieving WBCSDK tables
					initialEncoding = input_wbcsdk_tables.getInitialEncoding();
					typeIA_input_sbox = input_wbcsdk_tables.getTypeIA_input_sbox();
					typeIA = input_wbcsdk_tables.getTypeIAs();
					typeIV_IA = input_wbcsdk_tables.getTypeIV_IAs();
					typeII = input_wbcsdk_tables.getTypeIIs();
					typeIV_II = input_wbcsdk_tables.getTypeIV_IIs();
					typeIII = input_wbcsdk_tables.getTypeIIIs();
					typeIV_III = input_wbcsdk_tables.getTypeIV_IIIs();
					typeIB = input_wbcsdk_tables.getTypeIBs();
					typeIV_IB = input_wbcsdk_tables.getTypeIV_IBs();
					finalDecoding = input_wbcsdk_tables.getFinalDecoding();
					typeIB_output_sbox_inv = input_wbcsdk_tables.getTypeIB_output_sbox_inv();
				} catch (Exception e) {
					throw new WBCSDKException(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
				}
			}

			// Encryption call
			UtilitiesSDKCryptoResponse response = WhiteBoxAes.whiteBoxEncryptCtr(crypto_mechanism, crypto_mode, initialEncoding, typeIA_input_sbox, typeIA, typeIV_IA, typeII, typeIV_II, typeIII, typeIV_III, typeIB, typeIV_IB, finalDecoding, typeIB_output_sbox_inv,
					input_iv, input_data);

			// Error handling: map the utilities return codes to WBCSDK error codes
			if (response.getReturnCode() != 0) {
				// Each listed engine code maps to one SDK code, for example -4231 becomes
				// WBCSDK_TABLES_INVALID (-5553). Any other nonzero value becomes INTERNAL_ERROR.
				switch (response.getReturnCode()) {
				case -4201:
					throw new WBCSDKException(WBCSDKErrorCodes.CRYPTO_MECHANISM_INVALID);
				case -4202:
					throw new WBCSDKException(WBCSDKErrorCodes.CRYPTO_MODE_INVALID);
				case -4231:
					throw new WBCSDKException(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
				case -4232:
					throw new WBCSDKException(WBCSDKErrorCodes.INITIAL_VECTOR_NULL);
				case -4207:
					throw new WBCSDKException(WBCSDKErrorCodes.INITIAL_VECTOR_INCORRECT_LENGTH);
				case -4206:
					throw new WBCSDKException(WBCSDKErrorCodes.INPUT_DATA_INCORRECT_LENGTH);
				case -4205:
					throw new WBCSDKException(WBCSDKErrorCodes.INPUT_DATA_NULL);
				default:
					throw new WBCSDKException(WBCSDKErrorCodes.INTERNAL_ERROR);
				}
			}

			// Return the processed data
			return response.getOutputData();
		} catch (WBCSDKException e) {
			// Rethrown unchanged so the specific codes raised above are not replaced by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			// Any other exception ends here and becomes INTERNAL_ERROR, such as a runtime error
			// inside the engine or a null response failing at getReturnCode.
			throw new WBCSDKException(WBCSDKErrorCodes.INTERNAL_ERROR);
		}
	}

	/**
	 * Runs encrypt unchanged. With the counter-mode call used there, XORing the same keystream a
	 * second time restores the original data.
	 */
	public static byte[] decrypt(byte crypto_mechanism, byte crypto_mode, WBCSDKTables input_wbcsdk_tables, byte[] input_iv, byte[] input_data) throws WBCSDKException {
		return encrypt(crypto_mechanism, crypto_mode, input_wbcsdk_tables, input_iv, input_data);
	}

}
