/*
 * Checks WBCSDK's white-box AES against the JCE. Each test builds WhiteBoxTables from the built-in
 * tables, encrypts in CTR mode or one block at a time, and compares the result with the JCE under
 * KEY. The last test checks the error code for each bad argument, including tables whose shape is
 * wrong.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.cyvevex.digipass.sdk.obfuscated.WhiteBoxTables;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

public class WBCSDKTest {

	/** The built-in tables are those of the all-zero placeholder key. */
	static final byte[] KEY = new byte[16];
	static final byte[] IV = UtilitiesSDK.hexaToBytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
	/**
	 * 37 bytes, which is two full blocks plus 5, so the last CTR block is partial.
	 */
	static final byte[] DATA = UtilitiesSDK.hexaToBytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A3");

	/**
	 * JCE AES-CTR reference under KEY and IV; in CTR mode encryption and decryption are the same
	 * operation.
	 */
	static byte[] jceCtr(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

	@Test
	public void whiteBoxCtrMatchesAes() throws Exception {
		WhiteBoxTables tables = new WhiteBoxTables();
		byte[] expected = jceCtr(DATA);
		// Decrypting the JCE ciphertext must give back DATA, which checks the decrypt path
		// separately from encrypt.
		assertArrayEquals(expected, WBCSDK.encrypt((byte) 3, (byte) 4, tables, IV, DATA));
		assertArrayEquals(DATA, WBCSDK.decrypt((byte) 3, (byte) 4, tables, IV, expected));
	}

	@Test
	public void encryptAESBlockMatchesAesEcb() throws Exception {
		WhiteBoxTables t = new WhiteBoxTables();
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// Two different blocks are encrypted with the same tables object, so state left over from
		// one call would show up in the second.
		for (byte[] block : new byte[][] {IV, Arrays.copyOf(DATA, 16)}) {
			UtilitiesSDKCryptoResponse response = UtilitiesSDK.encryptAESBlock(t.getInitialEncoding(), t.getTypeIA_input_sbox(), t.getTypeIAs(),
					t.getTypeIV_IAs(), t.getTypeIIs(), t.getTypeIV_IIs(), t.getTypeIIIs(), t.getTypeIV_IIIs(), t.getTypeIBs(), t.getTypeIV_IBs(),
					t.getFinalDecoding(), t.getTypeIB_output_sbox_inv(), block);
			assertEquals(0, response.getReturnCode());
			assertArrayEquals(ecb.doFinal(block), response.getOutputData());
		}
	}

	@Test
	public void invalidInputsGiveTheirErrorCodes() {
		WhiteBoxTables tables = new WhiteBoxTables();
		// Each call breaks one argument of a valid AES-CTR call: null tables, mechanism 1, mode 2,
		// null or empty data, and a null or 8-byte IV.
		assertError(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID, null, IV, DATA, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.CRYPTO_MECHANISM_INVALID, tables, IV, DATA, (byte) 1, (byte) 4);
		assertError(WBCSDKErrorCodes.CRYPTO_MODE_INVALID, tables, IV, DATA, (byte) 3, (byte) 2);
		assertError(WBCSDKErrorCodes.INPUT_DATA_NULL, tables, IV, null, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INPUT_DATA_INCORRECT_LENGTH, tables, IV, new byte[0], (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INITIAL_VECTOR_NULL, tables, null, DATA, (byte) 3, (byte) 4);
		assertError(WBCSDKErrorCodes.INITIAL_VECTOR_INCORRECT_LENGTH, tables, new byte[8], DATA, (byte) 3, (byte) 4);

		// Replacing one table with an array of another shape makes encrypt report
		// WBCSDK_TABLES_INVALID.
		WhiteBoxTables broken = new WhiteBoxTables() {
			@Override public byte[][][][][] getTypeIIs() { return new byte[9][4][4][255][4]; }
		};
		assertError(WBCSDKErrorCodes.WBCSDK_TABLES_INVALID, broken, IV, DATA, (byte) 3, (byte) 4);
	}

	/**
	 * Only WBCSDKException is caught, so fail()'s AssertionError and any other exception still
	 * fail the test.
	 */
	private static void assertError(int code, WBCSDKTables tables, byte[] iv, byte[] data, byte mechanism, byte mode) {
		try {
			WBCSDK.encrypt(mechanism, mode, tables, iv, data);
			fail("expected " + code);
		} catch (WBCSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
