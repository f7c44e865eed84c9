package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * Test helper: white-box tables for a known AES-128 key with identity encodings. The initial
 * tables add round key 0; each round's Tx tables are SubBytes and MixColumns (after the
 * cipher's ShiftRows) and its G tables add the round key; the last tables are SubBytes plus the
 * last round key. Matrices are the identity, nibble tables are the identity, XOR tables XOR.
 */
public class WhiteBoxTestTables implements WBCSDKTables {

	private static final int[][] MIX = {{2, 3, 1, 1}, {1, 2, 3, 1}, {1, 1, 2, 3}, {3, 1, 1, 2}};

	public final MzdMatrix initialEncoding = identity();
	public final byte[][][][] typeIA_input_sbox = identityNibbles();
	public final byte[][][][] typeIAs = WbAesUtils.init_typeIAs();
	public final byte[][][][][] typeIV_IAs = WbAesUtils.init_typeIV_IAs();
	public final byte[][][][][] typeIIs = WbAesUtils.init_typeIIs();
	public final byte[][][][][][] typeIV_IIs = WbAesUtils.init_typeIV_IIs();
	public final byte[][][][][] typeIIIs = WbAesUtils.init_typeIIIs();
	public final byte[][][][][][] typeIV_IIIs = WbAesUtils.init_typeIV_IIIs();
	public final byte[][][][] typeIBs = WbAesUtils.init_typeIBs();
	public final byte[][][][][] typeIV_IBs = WbAesUtils.init_typeIV_IBs();
	public final MzdMatrix finalDecoding = identity();
	public final byte[][][][] typeIB_output_sbox_inv = identityNibbles();

	public WhiteBoxTestTables(byte[] key) {
		int[] sbox = sbox();
		byte[][] roundKeys = expandKey(key, sbox);
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				for (int v = 0; v < 256; v++) {
					typeIAs[r][c][v][4 * r + c] = (byte) (v ^ roundKeys[0][r + 4 * c]);
					typeIBs[r][c][v][4 * r + c] = (byte) (sbox[v] ^ roundKeys[10][r + 4 * c]);
					for (int round = 0; round < 9; round++) {
						for (int out = 0; out < 4; out++) {
							typeIIs[round][r][c][v][out] = (byte) mul(MIX[out][r], sbox[v]);
						}
						typeIIIs[round][r][c][v][r] = (byte) (v ^ roundKeys[round + 1][r + 4 * c]);
					}
				}
				fillXor(typeIV_IAs[r][c]);
				fillXor(typeIV_IBs[r][c]);
				for (int round = 0; round < 9; round++) {
					fillXor(typeIV_IIs[round][r][c]);
					fillXor(typeIV_IIIs[round][r][c]);
				}
			}
		}
	}

	private static MzdMatrix identity() {
		MzdMatrix m = new MzdMatrix(128, 128);
		for (int i = 0; i < 128; i++) {
			m.mzd_write_bit(i, i, 1);
		}
		return m;
	}

	private static byte[][][][] identityNibbles() {
		byte[][][][] t = WbAesUtils.init_typeIA_input_sbox();
		for (byte[][][] row : t) {
			for (byte[][] cell : row) {
				for (int n = 0; n < 16; n++) {
					cell[0][n] = (byte) n;
					cell[1][n] = (byte) n;
				}
			}
		}
		return t;
	}

	/** Each table maps the index (a << 4 | b) of two nibbles to a ^ b, two results per byte. */
	private static void fillXor(byte[][][] tables) {
		for (byte[][] pair : tables) {
			for (byte[] table : pair) {
				for (int j = 0; j < 128; j++) {
					int low = (j >> 4) ^ (j & 15);
					int high = ((j + 128) >> 4) ^ (j & 15);
					table[j] = (byte) (low | (high << 4));
				}
			}
		}
	}

	private static int mul(int a, int b) {
		int p = 0;
		for (int i = 0; i < 8; i++) {
			if ((a & 1) != 0) {
				p ^= b;
			}
			b = (b << 1) ^ ((b & 0x80) != 0 ? 0x11B : 0);
			a >>= 1;
		}
		return p & 0xFF;
	}

	private static int[] sbox() {
		int[] s = new int[256];
		for (int x = 0; x < 256; x++) {
			int inv = 0;
			for (int y = 1; y < 256 && x != 0; y++) {
				if (mul(x, y) == 1) {
					inv = y;
				}
			}
			int b = inv;
			for (int i = 1; i < 5; i++) {
				b ^= ((inv << i) | (inv >> (8 - i))) & 0xFF;
			}
			s[x] = b ^ 0x63;
		}
		return s;
	}

	/** AES-128 key schedule: 11 round keys of 16 bytes, column-major like the AES state. */
	private static byte[][] expandKey(byte[] key, int[] sbox) {
		byte[] w = new byte[176];
		System.arraycopy(key, 0, w, 0, 16);
		int rcon = 1;
		for (int i = 16; i < 176; i += 4) {
			byte[] t = {w[i - 4], w[i - 3], w[i - 2], w[i - 1]};
			if (i % 16 == 0) {
				t = new byte[] {(byte) (sbox[t[1] & 0xFF] ^ rcon), (byte) sbox[t[2] & 0xFF], (byte) sbox[t[3] & 0xFF], (byte) sbox[t[0] & 0xFF]};
				rcon = mul(rcon, 2);
			}
			for (int j = 0; j < 4; j++) {
				w[i + j] = (byte) (w[i - 16 + j] ^ t[j]);
			}
		}
		byte[][] roundKeys = new byte[11][16];
		for (int r = 0; r < 11; r++) {
			System.arraycopy(w, 16 * r, roundKeys[r], 0, 16);
		}
		return roundKeys;
	}

	@Override public MzdMatrix getInitialEncoding() { return initialEncoding; }
	@Override public byte[][][][] getTypeIA_input_sbox() { return typeIA_input_sbox; }
	@Override public byte[][][][] getTypeIAs() { return typeIAs; }
	@Override public byte[][][][][] getTypeIV_IAs() { return typeIV_IAs; }
	@Override public byte[][][][][] getTypeIIs() { return typeIIs; }
	@Override public byte[][][][][][] getTypeIV_IIs() { return typeIV_IIs; }
	@Override public byte[][][][][] getTypeIIIs() { return typeIIIs; }
	@Override public byte[][][][][][] getTypeIV_IIIs() { return typeIV_IIIs; }
	@Override public byte[][][][] getTypeIBs() { return typeIBs; }
	@Override public byte[][][][][] getTypeIV_IBs() { return typeIV_IBs; }
	@Override public byte[][][][] getTypeIB_output_sbox_inv() { return typeIB_output_sbox_inv; }
	@Override public MzdMatrix getFinalDecoding() { return finalDecoding; }
}
