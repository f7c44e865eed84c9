package com.cyvevex.digipass.sdk.utils.wbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

public class WBCSDKTest {

	static final byte[] KEY = UtilitiesSDK.hexaToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
	static final byte[] IV = UtilitiesSDK.hexaToBytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
	static final byte[] DATA = UtilitiesSDK.hexaToBytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A3");

	static byte[] jceCtr(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

	@Test
	public void whiteBoxCtrMatchesAes() throws Exception {
		WhiteBoxTestTables tables = new WhiteBoxTestTables(KEY);
		byte[] expected = jceCtr(DATA);
		assertArrayEquals(expected, WBCSDK.encrypt((byte) 3, (byte) 4, tables, IV, DATA));
		assertArrayEquals(DATA, WBCSDK.decrypt((byte) 3, (byte) 4, tables, IV, expected));

		UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt((byte) 3, (byte) 4, tables.initialEncoding, tables.typeIA_input_sbox,
				tables.typeIAs, tables.typeIV_IAs, tables.typeIIs, tables.typeIV_IIs, tables.typeIIIs, tables.typeIV_IIIs,
				tables.typeIBs, tables.typeIV_IBs, tables.finalDecoding, tables.typeIB_output_sbox_inv, IV, DATA);
		assertEquals(0, response.getReturnCode());
		assertArrayEquals(expected, response.getOutputData());
	}

	@Test
	public void encryptAESBlockMatchesAesEcb() throws Exception {
		WhiteBoxTestTables t = new WhiteBoxTestTables(KEY);
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		UtilitiesSDKCryptoResponse response = UtilitiesSDK.encryptAESBlock(t.initialEncoding, t.typeIA_input_sbox, t.typeIAs,
				t.typeIV_IAs, t.typeIIs, t.typeIV_IIs, t.typeIIIs, t.typeIV_IIIs, t.typeIBs, t.typeIV_IBs, t.finalDecoding,
				t.typeIB_output_sbox_inv, IV);
		assertEquals(0, response.getReturnCode());
		assertArrayEquals(ecb.doFinal(IV), response.getOutputData());
	}

	@Test
	public void invalidInputsGiveTheirErrorCodes() {
		WhiteBoxTestTables tables = new WhiteBoxTestTables(KEY);
		assertError(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID, null, IV, DATA, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.CRYPTO_MECHANISM_INVALID, tables, IV, DATA, (byte) 1, (byte) 4);
		assertError(WBCSDKErrorCodes.CRYPTO_MODE_INVALID, tables, IV, DATA, (byte) 3, (byte) 2);
		assertError(WBCSDKErrorCodes.INPUT_DATA_NULL, tables, IV, null, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INPUT_DATA_INCORRECT_LENGTH, tables, IV, new byte[0], (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INITIAL_VECTOR_NULL, tables, null, DATA, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INITIAL_VECTOR_INCORRECT_LENGTH, tables, new byte[8], DATA, (byte) 3, (byte) 4);

		WhiteBoxTestTables broken = new WhiteBoxTestTables(KEY) {
			@Override public byte[][][][][] getTypeIIs() { return new byte[9][4][4][255][4]; }
		};
		assertError(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID, broken, IV, DATA, (byte) 3, (byte) 4);
	}

	private static void assertError(int code, WBCSDKTables tables, byte[] iv, byte[] data, byte mechanism, byte mode) {
		try {
			WBCSDK.encrypt(mechanism, mode, tables, iv, data);
			fail("expected " + code);
		} catch (WBCSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
