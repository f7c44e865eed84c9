/*
 * Checks each cryptographic entry point of UtilitiesSDK against the JCE's own MessageDigest, Mac,
 * SecretKeyFactory and Cipher results on the same input, then checks the error code returned for
 * each bad argument. Every success path goes through ok(), which requires return code 0 before the
 * output is compared. Inputs come from bytes(), so each run feeds the same keys, IVs and
 * plaintexts. The last tests cover the random generator and the hex and character-class helpers,
 * which return plain values rather than response objects.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class UtilitiesSDKTest {

	/**
	 * The 43 ASCII bytes are not a multiple of 8 or 16, so they are used only where no block
	 * alignment is needed: hashing, HMAC and the master-key CTR round trip.
	 */
	private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Builds a repeatable pattern in which each byte is seed plus 7 per index, cut to a byte; for
	 * example bytes(3, 50) gives {50, 57, 64}, and at index 30 the sum 260 wraps to 4.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (seed + 7 * i);
		}
		return b;
	}

	/**
	 * A failed call fails here on its return code, before its output is compared.
	 */
	private static byte[] ok(UtilitiesSDKCryptoResponse response) {
		assertEquals(0, response.getReturnCode());
		return response.getOutputData();
	}

	@Test
	public void hashMatchesJce() throws Exception {
		// Mechanism 1 is checked against MD5, 2 against SHA-1 and 3 against SHA-256.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), ok(UtilitiesSDK.hash((byte) 1, DATA)));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), ok(UtilitiesSDK.hash((byte) 2, DATA)));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), ok(UtilitiesSDK.hash((byte) 3, DATA)));
		// Null data gives -4205 and mechanism 4 gives -4201, so with both a valid mechanism and
		// null data the data check is the one that reports.
		assertEquals(-4205, UtilitiesSDK.hash((byte) 3, null).getReturnCode());
		assertEquals(-4201, UtilitiesSDK.hash((byte) 4, DATA).getReturnCode());
	}

	@Test
	public void hmacSha256MatchesJce() throws Exception {
		byte[] key = bytes(20, 3);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(DATA), ok(UtilitiesSDK.hmac((byte) 3, DATA, key)));
		assertEquals(-4205, UtilitiesSDK.hmac((byte) 3, null, key).getReturnCode());
		assertEquals(-4203, UtilitiesSDK.hmac((byte) 3, DATA, null).getReturnCode());
		// With the same key and data, mechanism 2 is refused with -4201 even though hash accepts
		// it.
		assertEquals(-4201, UtilitiesSDK.hmac((byte) 2, DATA, key).getReturnCode());
	}

	@Test
	public void deriveKeyMatchesJcePbkdf2() throws Exception {
		byte[] salt = bytes(16, 9);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBEKeySpec takes its key length in bits, so 40 * 8 asks the JCE for the same 40 bytes
		// that deriveKey gets as a byte count.
		byte[] expected = factory.generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1000, 40 * 8)).getEncoded();
		assertArrayEquals(expected, ok(UtilitiesSDK.deriveKey((byte) 3, "password".getBytes(StandardCharsets.US_ASCII), salt, 1000, 40)));

		byte[] pwd = {1, 2, 3};
		// Each call changes one argument from a valid set: mechanism 1 gives -4201, null password
		// -4210, null salt -4211, zero iterations -4212 and zero output length -4209.
		assertEquals(-4201, UtilitiesSDK.deriveKey((byte) 1, pwd, salt, 1, 16).getReturnCode());
		assertEquals(-4210, UtilitiesSDK.deriveKey((byte) 3, null, salt, 1, 16).getReturnCode());
		assertEquals(-4211, UtilitiesSDK.deriveKey((byte) 3, pwd, null, 1, 16).getReturnCode());
		assertEquals(-4212, UtilitiesSDK.deriveKey((byte) 3, pwd, salt, 0, 16).getReturnCode());
		assertEquals(-4209, UtilitiesSDK.deriveKey((byte) 3, pwd, salt, 1, 0).getReturnCode());
	}

	@Test
	public void encryptDecryptAllAlgorithmsAndModesMatchJce() throws Exception {
		String[] algorithms = {"DES", "DESede", "AES"};
		int[] keyLengths = {8, 24, 32};
		String[] modes = {"ECB", "CBC", "CFB", "CTR"};
		for (int crypt = 1; crypt <= 3; crypt++) {
			String algorithm = algorithms[crypt - 1];
			// Mechanisms 1 to 3 stand for DES, DESede and AES, with key lengths of 8, 24 and 32
			// bytes; the IV is one block, so 16 bytes for AES and 8 for the other two.
			int blockSize = crypt == 3 ? 16 : 8;
			byte[] key = bytes(keyLengths[crypt - 1], crypt);
			byte[] iv = bytes(blockSize, 100 + crypt);
			for (int mode = 1; mode <= 4; mode++) {
				// CFB and CTR take a partial last block
				byte[] plain = bytes(mode >= 3 ? 3 * blockSize + 5 : 3 * blockSize, 50);
				Cipher jce = Cipher.getInstance(algorithm + "/" + modes[mode - 1] + "/NoPadding");
				SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
				if (mode == 1) {
					jce.init(Cipher.ENCRYPT_MODE, keySpec);
				} else {
					jce.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
				}
				byte[] expected = jce.doFinal(plain);
				// The JCE ECB cipher is initialised without an IV, so the SDK is also given null
				// for mode 1.
				byte[] modeIv = mode == 1 ? null : iv;

				String what = algorithm + "/" + modes[mode - 1];
				assertArrayEquals(what, expected, ok(UtilitiesSDK.encrypt((byte) crypt, (byte) mode, key, modeIv, plain)));
				// Decryption is fed the JCE ciphertext rather than the SDK's, so each direction is
				// checked against the JCE on its own; for DES in CTR the plaintext is 3 * 8 + 5 =
				// 29 bytes.
				assertArrayEquals(what, plain, ok(UtilitiesSDK.decrypt((byte) crypt, (byte) mode, key, modeIv, expected)));
			}
		}
	}

	@Test
	public void encryptRejectsInvalidParameters() {
		byte[] aesKey = new byte[16];
		byte[] iv = new byte[16];
		byte[] block = new byte[16];
		// Each call breaks one argument of a valid AES-CBC call: null key gives -4203, null data
		// -4205, mechanism 4 -4201, mode 5 -4202, and a key of the wrong length for the mechanism
		// -4204.
		assertEquals(-4203, UtilitiesSDK.encrypt((byte) 3, (byte) 2, null, iv, block).getReturnCode());
		assertEquals(-4205, UtilitiesSDK.encrypt((byte) 3, (byte) 2, aesKey, iv, null).getReturnCode());
		assertEquals(-4201, UtilitiesSDK.encrypt((byte) 4, (byte) 2, aesKey, iv, block).getReturnCode());
		assertEquals(-4202, UtilitiesSDK.encrypt((byte) 3, (byte) 5, aesKey, iv, block).getReturnCode());
		assertEquals(-4204, UtilitiesSDK.encrypt((byte) 3, (byte) 2, new byte[15], iv, block).getReturnCode());
		assertEquals(-4204, UtilitiesSDK.encrypt((byte) 1, (byte) 2, aesKey, new byte[8], new byte[8]).getReturnCode());
		assertEquals(-4204, UtilitiesSDK.decrypt((byte) 2, (byte) 2, new byte[8], new byte[8], new byte[8]).getReturnCode());
		// In CBC, 17 bytes of data is not a whole number of 16-byte blocks, which gives -4206; an
		// 8-byte IV for AES gives -4207, and CTR decryption with a null IV gives -4232.
		assertEquals(-4206, UtilitiesSDK.encrypt((byte) 3, (byte) 2, aesKey, iv, new byte[17]).getReturnCode());
		assertEquals(-4207, UtilitiesSDK.encrypt((byte) 3, (byte) 2, aesKey, new byte[8], block).getReturnCode());
		assertEquals(-4232, UtilitiesSDK.decrypt((byte) 3, (byte) 4, aesKey, null, block).getReturnCode());
	}

	@Test
	public void aesCtrWithMasterKeyRoundTrips() {
		byte[] iv = bytes(16, 1);
		byte[] encrypted = ok(UtilitiesSDK.encryptAESCTRWithMasterKey(iv, DATA));
		// No key is passed, so only the change of the data and the round trip can be checked here,
		// not the ciphertext itself.
		assertFalse(java.util.Arrays.equals(DATA, encrypted));
		assertArrayEquals(DATA, ok(UtilitiesSDK.decryptAESCTRWithMasterKey(iv, encrypted)));
		assertEquals(-4232, UtilitiesSDK.encryptAESCTRWithMasterKey(null, DATA).getReturnCode());
	}

	@Test
	public void generateRandomByteArray() {
		byte[] a = ok(UtilitiesSDK.generateRandomByteArray(32));
		assertEquals(32, a.length);
		// The two outputs could be equal only if two 32-byte random draws matched.
		assertFalse(java.util.Arrays.equals(a, ok(UtilitiesSDK.generateRandomByteArray(32))));
		assertEquals(-4209, UtilitiesSDK.generateRandomByteArray(0).getReturnCode());
	}

	@Test
	public void stringAndHexHelpers() {
		// Hex input is accepted in mixed case, while bytesToHexa always writes upper case.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xBC, 0x12}, UtilitiesSDK.hexaToBytes("0aBC12"));
		assertEquals("0ABC12", UtilitiesSDK.bytesToHexa(new byte[] {0x0A, (byte) 0xBC, 0x12}));
		assertTrue(UtilitiesSDK.isHexaDecimal("09afAF"));
		assertFalse(UtilitiesSDK.isHexaDecimal("0g"));
		assertTrue(UtilitiesSDK.isDecimal("0123"));
		assertFalse(UtilitiesSDK.isDecimal("12a"));
		assertTrue(UtilitiesSDK.isAlphanumeric("aZ09"));
		assertFalse(UtilitiesSDK.isAlphanumeric("a-b"));
		// Four zero bytes count as empty here, so a zeroed array is treated like an absent one.
		assertTrue(UtilitiesSDK.isNullOrEmpty(new byte[4]));
		byte[] secret = {1, 2};
		// The array is cleared in place, so the caller's reference sees the zeros.
		UtilitiesSDK.resetBytesArray(secret);
		assertArrayEquals(new byte[2], secret);
	}
}
