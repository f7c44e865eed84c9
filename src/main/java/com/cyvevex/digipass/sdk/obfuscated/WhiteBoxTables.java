package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTables;
import com.cyvevex.digipass.sdk.utils.wbc.WbAesUtils;

/**
 * The built-in white-box tables of the secure channel. The table data is not in the repository:
 * these are placeholder tables of the same kind, the white-box AES-128 tables of the all-zero key
 * (a zero placeholder like WhiteBoxCipher.MASTER_KEY), built once when the class loads. The
 * encodings are the identity (matrices and nibble tables) with no mixing bijections: the typeIA
 * tables add round key 0, each round's typeII tables are SubBytes and MixColumns and its typeIII
 * tables add the round key, the typeIB tables are SubBytes plus the last round key, and the
 * typeIV tables XOR two nibbles.
 */
public class WhiteBoxTables implements WBCSDKTables {
    /**
     * MixColumns coefficients, MIX[out][r]: the multiplier that input row r gets in output row out
     * of a column.
     */
    private static final int[][] MIX = {{2, 3, 1, 1}, {1, 2, 3, 1}, {1, 1, 2, 3}, {3, 1, 1, 2}};

    /**
     * Both matrices are 128 by 128 bit identities, one bit per bit of the AES block, so the state
     * enters and leaves without any encoding.
     */
    private static final MzdMatrix initialEncoding = identity();
    private static final byte[][][][] typeIA_input_sbox = identityNibbles();
    /**
     * The init_ calls only allocate arrays of the expected shapes. The static block below fills
     * them, and it must stay below these fields: static initialisers run in textual order, so
     * placed above, it would find the arrays still null.
     */
    private static final byte[][][][] typeIAs = WbAesUtils.init_typeIAs();
    private static final byte[][][][][] typeIV_IAs = WbAesUtils.init_typeIV_IAs();
    private static final byte[][][][][] typeIIs = WbAesUtils.init_typeIIs();
    private static final byte[][][][][][] typeIV_IIs = WbAesUtils.init_typeIV_IIs();
    private static final byte[][][][][] typeIIIs = WbAesUtils.init_typeIIIs();
    private static final byte[][][][][][] typeIV_IIIs = WbAesUtils.init_typeIV_IIIs();
    private static final byte[][][][] typeIBs = WbAesUtils.init_typeIBs();
    private static final byte[][][][][] typeIV_IBs = WbAesUtils.init_typeIV_IBs();
    private static final byte[][][][] typeIB_output_sbox_inv = identityNibbles();
    private static final MzdMatrix finalDecoding = identity();

    static {
        // Round key 0 goes in typeIA, keys 1 to 9 in the typeIII tables of rounds 0 to 8, and key
        // 10 in typeIB.
        int[] sbox = sbox();
        byte[][] roundKeys = zeroKeySchedule(sbox);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                for (int v = 0; v < 256; v++) {
                    // Only slot 4 * r + c of each typeIA output is written. The key byte of row r
                    // and column c is at r + 4 * c, so row 1, column 2 takes key byte 9.
                    typeIAs[r][c][v][4 * r + c] = (byte) (v ^ roundKeys[0][r + 4 * c]);
                    typeIBs[r][c][v][4 * r + c] = (byte) (sbox[v] ^ roundKeys[10][r + 4 * c]);
                    for (int round = 0; round < 9; round++) {
                        for (int out = 0; out < 4; out++) {
                            // For r = 0 the four outputs are 2·S(v), 1·S(v), 1·S(v) and 3·S(v),
                            // the first column of MIX.
                            typeIIs[round][r][c][v][out] = (byte) mul(MIX[out][r], sbox[v]);
                        }
                        // Slot r of each typeIII output gets the key byte; the other slots keep
                        // what init_typeIIIs gave them.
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

    /**
     * Ones on the diagonal, one bit per row.
     */
    private static MzdMatrix identity() {
        MzdMatrix matrix = new MzdMatrix(128, 128);
        for (int i = 0; i < 128; i++) {
            matrix.mzd_write_bit(i, i, 1);
        }
        return matrix;
    }

    /**
     * Both nibble tables of every cell map n to n for n = 0..15.
     */
    private static byte[][][][] identityNibbles() {
        byte[][][][] tables = WbAesUtils.init_typeIA_input_sbox();
        for (byte[][][] row : tables) {
            for (byte[][] cell : row) {
                for (int n = 0; n < 16; n++) {
                    cell[0][n] = (byte) n;
                    cell[1][n] = (byte) n;
                }
            }
        }
        return tables;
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

    /** Multiplication in AES's GF(2^8). */
    private static int mul(int a, int b) {
        int product = 0;
        for (int i = 0; i < 8; i++) {
            if ((a & 1) != 0) {
                product ^= b;
            }
            b = (b << 1) ^ ((b & 0x80) != 0 ? 0x11B : 0);
            a >>= 1;
        }
        return product & 0xFF;
    }

    /** The AES S-box: the field inverse followed by the affine transform. */
    private static int[] sbox() {
        int[] sbox = new int[256];
        for (int x = 0; x < 256; x++) {
            int inverse = 0;
            for (int y = 1; y < 256 && x != 0; y++) {
                if (mul(x, y) == 1) {
                    inverse = y;
                }
            }
            int b = inverse;
            for (int i = 1; i < 5; i++) {
                b ^= ((inverse << i) | (inverse >> (8 - i))) & 0xFF;
            }
            sbox[x] = b ^ 0x63;
        }
        return sbox;
    }

    /** The AES-128 key schedule of the all-zero key: 11 round keys, column-major like the state. */
    private static byte[][] zeroKeySchedule(int[] sbox) {
        byte[] w = new byte[176];
        int rcon = 1;
        for (int i = 16; i < 176; i += 4) {
            byte[] t = {w[i - 4], w[i - 3], w[i - 2], w[i - 1]};
            // At the start of each round key: RotWord, SubWord and rcon on the first byte. rcon
            // runs 1, 2, 4, ..., 0x80, 0x1B, 0x36 over the ten rounds.
            if (i % 16 == 0) {
                // & 0xFF is needed because Java bytes are signed; a byte of 0x80 or more would
                // give a negative index.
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

    /**
     * Each getter returns the static array or matrix itself, shared by every instance, so a change
     * through one getter is seen by all callers.
     */
    public MzdMatrix getInitialEncoding() { return initialEncoding; }
    public byte[][][][] getTypeIA_input_sbox() { return typeIA_input_sbox; }
    public byte[][][][] getTypeIAs() { return typeIAs; }
    public byte[][][][][] getTypeIV_IAs() { return typeIV_IAs; }
    public byte[][][][][] getTypeIIs() { return typeIIs; }
    public byte[][][][][][] getTypeIV_IIs() { return typeIV_IIs; }
    public byte[][][][][] getTypeIIIs() { return typeIIIs; }
    public byte[][][][][][] getTypeIV_IIIs() { return typeIV_IIIs; }
    public byte[][][][] getTypeIBs() { return typeIBs; }
    public byte[][][][][] getTypeIV_IBs() { return typeIV_IBs; }
    public byte[][][][] getTypeIB_output_sbox_inv() { return typeIB_output_sbox_inv; }
    public MzdMatrix getFinalDecoding() { return finalDecoding; }
}
