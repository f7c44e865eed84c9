/*
 * Static helpers for hashing, checksums and block ciphers, built on Bouncy Castle digests and
 * engines. The hash methods pick a digest by a numeric type and cut its output to a requested
 * length. deriveMKInSV and calc_HQAi_Chk build on that hashing. The cipher methods map a mode byte
 * to an engine and chaining choice, and all funnel into runCipher. encrypt and decrypt validate
 * key and data sizes first through checkCipherArgs, but vdsDESCipher calls runCipher directly. No
 * state is kept between calls.
 */
package com.cyvevex.digipass.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class VDS_Crypto {

	/** vdsDESCipher mode for single DES CBC encryption. */
	public static final byte ENCR_S = (byte) 0;
	/** vdsDESCipher mode for single DES CBC decryption. */
	public static final byte DECR_S = (byte) 1;

	/** vdsDESCipher mode for triple DES CBC encryption. */
	public static final byte ENCR_T = (byte) 8;
	/** vdsDESCipher mode for triple DES CBC decryption. */
	public static final byte DECR_T = (byte) 9;

	/** SHA-1 hashing algorithm. */
	public static final short SHA_1 = 4;
	/** SHA 256 hashing algorithm. */
	public static final short SHA_256 = 5;
	/** MD5 hashing algorithm. */
	public static final short MD5 = 3;

	/**
	 * Used in encrypt/decrypt to choose ECB DES mechanism.
	 */
	public static final byte DES_ECB = (byte) 0x10;
	/**
	 * Used in encrypt/decrypt to choose CBC DES mechanism.
	 */
	public static final byte DES_CBC = (byte) 0x11;
	/**
	 * Used in encrypt/decrypt to choose ECB 3DES mechanism.
	 */
	public static final byte DES3_ECB = (byte) 0x12;
	/**
	 * Used in encrypt/decrypt to choose CBC 3DES mechanism.
	 */
	public static final byte DES3_CBC = (byte) 0x13;
	/**
	 * Used in encrypt/decrypt to choose ECB AES mechanism.
	 */
	public static final byte AES_ECB = (byte) 0x14;
	/**
	 * Used in encrypt/decrypt to choose CBC AES mechanism.
	 */
	public static final byte AES_CBC = (byte) 0x15;

	/**
	 * Hashes the String's bytes in the platform default charset, so equal text can hash
	 * differently under another default.
	 */
	public static byte[] VDS_bHash(String i_szToHash, int i_iHashAlgoType,
			int i_iOutLngInByte) {
		return VDS_bHash(i_szToHash.getBytes(), i_iHashAlgoType, i_iOutLngInByte);
	}

	public static byte[] VDS_bHash(byte[] i_bDataToHash, int i_iHashAlgoType,
			int i_iOutLngInByte) {
		// i_iOutLngInByte must not exceed the digest size (20 for SHA-1, 32 for SHA-256, 16 for
		// MD5), or the later arraycopy throws; a smaller value keeps only the leading bytes.
		byte[] out = new byte[i_iOutLngInByte];
		Digest digestEngine;
		int digestLength = 0;

		switch (i_iHashAlgoType) {
		case SHA_1:
			digestEngine = new SHA1Digest();
			break;
		case SHA_256:
			digestEngine = new SHA256Digest();
			break;
		case MD5:
			digestEngine = new MD5Digest();
			break;

		// Any unknown type code falls back to SHA-1 rather than failing.
		default:
			digestEngine = new SHA1Digest();
			break;
		}

		digestLength = digestEngine.getDigestSize();
		byte[] digest = new byte[digestLength];
		digestEngine.update(i_bDataToHash, 0x00, i_bDataToHash.length);
		digestEngine.doFinal(digest, 0x00);

		System.arraycopy(digest, 0x00, out, 0x00, i_iOutLngInByte);

		return out;
	}

	public static String VDS_szHash(String szToHash, int i_iHashAlgoType,
			int i_iOutLngHex) {
		// i_iOutLngHex counts hex characters, so it is halved to bytes; an odd value such as 9
		// yields 4 bytes and 8 characters.
		return VDS_Utils.BytesToHexString(VDS_bHash(szToHash, i_iHashAlgoType,
				i_iOutLngHex / 2));
	}

	public static byte[] deriveMKInSV(byte[] i_bSV, String i_szKey) {
		/*
		 * This function hashes i_szKey using SHA-256, sets odd DES parity on
		 * the first 8 bytes and stores them in i_bSV[5] to i_bSV[12]
		 */

		byte[] bHash;

		// Only 8 bytes are kept because a single DES key is 8 bytes; i_bSV must be at least 13
		// long for the copy into indices 5 to 12, and the same array is modified and returned.
		bHash = VDS_bHash(i_szKey, VDS_Crypto.SHA_256, 8);

		DESParameters.setOddParity(bHash);
		System.arraycopy(bHash, 0x00, i_bSV, 5, 8);

		return i_bSV;

	}

	/**
	 * Element 0 of the converted array holds the digit count and the digits follow from index 1.
	 * Doubling starts with the first digit and alternates. For count 2 with '1','2' this gives 2 +
	 * 2 = 4, and the result is the sum modulo 32.
	 */
	public static int calcLUHNCheckSum(String i_szData) {
		int i_iDataLng = i_szData.length();
		byte szDataInBytes[] = VDS_Utils.DigitsToBytesLngIn0(i_szData);
		int bi = 0;
		int iS = 0;
		boolean bDouble = true;

		for (bi = 1; bi <= szDataInBytes[0]; bi++, bDouble = !bDouble) {
			int iVal = szDataInBytes[bi] - '0';
			if (bDouble == true) {
				if ((iVal = (iVal << 1)) > 9)
					iVal -= 9;
				iS += iVal;
			} else
				iS += iVal;
		}

		return iS % 32;
	}

	public static byte VDS_Checksum(final byte[] i_b, final int i_iLng) {
		int iChk = 0x00;
		for (int iCpt = 0x00; iCpt < i_iLng; iCpt++) {
			iChk += i_b[iCpt] & 0xFF;
			// Reducing modulo 255 on every step keeps the running sum small. Bytes 0xFF, 0x02 give
			// 0 and then 2.
			iChk = iChk % 0xFF;
		}
		return (byte) iChk;
	}

	public static byte VDS_Checksum(final String i_sz, final int i_iLng) {
		byte btChk = 0x00;
		byte szDigitsInByte[] = VDS_Utils.DigitsToBytesVC(i_sz, i_sz.length());

		// i_iLng must not exceed the converted array's length.
		for (int iCpt = 0x00; iCpt < i_iLng; iCpt++) {
			btChk = (byte) ((btChk + (szDigitsInByte[iCpt] & 0xFF)) % 0xFF);
		}
		return btChk;
	}

	public static byte VDS_Checksum(final String i_sz) {
		byte btChk = 0x00;
		byte szDigitsInByte[] = VDS_Utils.DigitsToBytesVC(i_sz, i_sz.length());

		for (int iCpt = 0x00; iCpt < szDigitsInByte.length; iCpt++) {
			btChk = (byte) ((btChk + (szDigitsInByte[iCpt] & 0xFF)) % 0xFF);
		}
		return btChk;
	}

	public static byte[] calc_HQAi_Chk(int i_iQIdx, String i_szAnswer,
			String i_szSalt) {
		// Holds 16 hash bytes plus one checksum byte at index 16.
		byte[] Hqci_Chk = new byte[17];
		// The index, answer and salt are concatenated as text, so index 1 with answer "23" hashes
		// the same as index 12 with answer "3".
		byte[] Hqci = VDS_bHash(i_iQIdx + i_szAnswer + i_szSalt,
				SHA_1, 20);
		System.arraycopy(Hqci, 0x00, Hqci_Chk, 0x00, 0x10);
		Hqci_Chk[16] = VDS_Checksum(Hqci_Chk, 0x10);

		return Hqci_Chk;
	}

	public static String sz_HashMe(String i_szToHash, int i_iMaxOutLng) {
		int iHashReturn = VDS_Utils.BytesToHexString_LngIn0(
				VDS_Utils.DigitsToBytesArrayLngIn0(i_szToHash)).hashCode();
		// The hashCode is made non-negative so the digit string carries no minus sign before it is
		// cut to i_iMaxOutLng characters.
		if (iHashReturn < 0)
			iHashReturn = -iHashReturn;
		String szHashInDigit = Integer.toString(iHashReturn);
		if (szHashInDigit.length() > i_iMaxOutLng)
			szHashInDigit = szHashInDigit.substring(0x00, i_iMaxOutLng);
		return szHashInDigit;
	}

	public static byte[] vdsDESCipher(byte i_bMode, byte i_keyBytes[],
			byte i_inData[], byte i_ivBytes[]) {
		byte bMode;
		boolean blnEncryp;

		switch (i_bMode) {
		case ENCR_S:
			bMode = DES_CBC;
			blnEncryp = true;
			break;
		case DECR_S:
			bMode = DES_CBC;
			blnEncryp = false;
			break;
		case ENCR_T:
			bMode = DES3_CBC;
			blnEncryp = true;
			break;
		case DECR_T:
			bMode = DES3_CBC;
			blnEncryp = false;
			break;
		// Any unrecognised mode byte is treated as triple DES decryption.
		default:
			bMode = DES3_CBC;
			blnEncryp = false;
		}

		byte keyBytes[] = i_keyBytes;

		// For single DES, a longer key is cut to its first 8 bytes. A key shorter than 8 makes
		// arraycopy throw. Triple DES keys are passed on unchanged and unchecked.
		if ((i_bMode == ENCR_S || i_bMode == DECR_S)
				&& keyBytes.length != 8) {
			keyBytes = new byte[8];
			System.arraycopy(i_keyBytes, 0, keyBytes, 0, 8);
		}

		return runCipher(blnEncryp, bMode, keyBytes, i_ivBytes, i_inData);
	}


	public static byte[] encrypt(byte mechanism, byte[] key, byte[] iv,
			byte[] dataIn) {
		checkCipherArgs(mechanism, key, dataIn);
		return runCipher(true, mechanism, key, iv, dataIn);
	}

	public static byte[] decrypt(byte mechanism, byte[] key, byte[] iv,
			byte[] dataIn) {
		checkCipherArgs(mechanism, key, dataIn);
		return runCipher(false, mechanism, key, iv, dataIn);
	}

	private static byte[] runCipher(boolean encryp, byte mode, byte key[],
			byte IV[], byte dataIn[]) {
		boolean isCBC = false;
		if (mode == DES_CBC || mode == DES3_CBC || mode == AES_CBC)
			isCBC = true;
		// Output has exactly the input length; no padding is added or removed.
		byte outData[] = new byte[dataIn.length];

		BlockCipher engine = null;

		switch (mode) {
		case DES_ECB:
		case DES_CBC:
			engine = new DESEngine();
			break;

		case DES3_ECB:
		case DES3_CBC:
			engine = new DESedeEngine();
			break;

		case AES_ECB:
		case AES_CBC:
		// Mechanism bytes outside the six constants get AES and, since isCBC stays false, ECB
		// handling.
		default:
			engine = new AESEngine();
			break;
		}

		CipherParameters cParam = new KeyParameter(key);
		// The IV is attached only when given; a null IV passes the bare key.
		if (IV != null)
			cParam = new ParametersWithIV(cParam, IV);

		if (!isCBC) {
			BufferedBlockCipher ciph = new BufferedBlockCipher(engine);
			ciph.init(encryp, cParam);

			ciph.processBytes(dataIn, 0, dataIn.length, outData, 0);
		} else {
			CBCBlockCipher ciph = new CBCBlockCipher(engine);

			ciph.init(encryp, cParam);
			int index = 0;
			// processBlock returns the block size (8 for DES, 16 for AES), so index moves one
			// block at a time. The input length must be a whole number of blocks, or the last call
			// reads past the end.
			while (index < outData.length)
				index += ciph.processBlock(dataIn, index, outData, index);
		}

		return outData;
	}

	private static void checkCipherArgs(byte mode, byte key[], byte dataIn[]) {
		if (mode != DES_ECB && mode != DES_CBC && mode != DES3_ECB
				&& mode != DES3_CBC && mode != AES_ECB && mode != AES_CBC) {
			throw new IllegalArgumentException(
					"Mechanism not managed, use DES_ECB, DES_CBC, DES3_ECB, DES3_CBC, AES_ECB or AES_CBC");
		} else {
			switch (mode) {
			case DES_ECB:
			case DES_CBC:
				// DES needs exactly an 8-byte key and data in 8-byte blocks.
				if (key == null || key.length != 8)
					throw new IllegalArgumentException(
							"Cipher key must be 8 bytes array for DES cipher");
				if (dataIn == null || dataIn.length % 8 != 0) {
					throw new IllegalArgumentException(
							"Array to process must be 8 bytes multiple for 3DES cipher");
				}
				break;

			case DES3_ECB:	
			case DES3_CBC:
				// The && binds tighter than ||, so this rejects a null key or any length other
				// than 16 or 24.
				if (key == null || key.length != 16 && key.length != 24)
					throw new IllegalArgumentException(
							"Cipher key must be 16/24 bytes array for 3DES cipher");
				if (dataIn == null || dataIn.length % 8 != 0) {
					throw new IllegalArgumentException(
							"Array to process must be 8 bytes multiple for 3DES cipher");
				}
				break;

			default:
				// AES accepts 16, 24 or 32-byte keys and needs data in 16-byte blocks.
				if (key == null || key.length != 16 && key.length != 24
						&& key.length != 32)
					throw new IllegalArgumentException(
							"Cipher key must be 16/24/32 bytes array for AES cipher");
				if (dataIn == null || dataIn.length % 16 != 0) {
					throw new IllegalArgumentException(
							"Array to process must be 16 bytes multiple for AES cipher");
				}
				break;
			}
		}
	}
}
