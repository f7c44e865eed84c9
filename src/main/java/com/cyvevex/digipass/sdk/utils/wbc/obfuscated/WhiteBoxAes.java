/*
 * Runs AES-style CTR encryption in which every round step is a lookup in caller-supplied tables,
 * after checking the arguments and the table sizes. Each counter value passes through an input
 * matrix and nibble tables, a 128-bit strip layer, nine rounds of row rotation plus two 32-bit
 * strip layers, a final strip layer, output nibble tables and an output matrix. The 16 resulting
 * bytes are XORed onto the input. Each strip layer is an apply helper that fills a scratch array
 * and a matching xor helper that folds it back into the state, so the two must run as a pair in
 * that order.
 */
package com.cyvevex.digipass.sdk.utils.wbc.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKException;
import com.cyvevex.digipass.sdk.utils.wbc.WbAesUtils;

public class WhiteBoxAes {

  /**
   * Returns a response with code 0 and the output, which is as long as inputData. On failure the
   * response carries only an error code: the WBCSDKException code for a rejected argument or
   * table, or -4299 for any other exception.
   */
  public static UtilitiesSDKCryptoResponse whiteBoxEncryptCtr(
      byte version,
      byte mode,
      MzdMatrix MstarMatrix,
      byte[][][][] Tstar,
      byte[][][][] U,
      byte[][][][][] S,
      byte[][][][][] Tx,
      byte[][][][][][] Cmix,
      byte[][][][][] G,
      byte[][][][][][] D,
      byte[][][][] Tx16,
      byte[][][][][] C,
      MzdMatrix MstarMatrix128,
      byte[][][][] T128,
      byte[] key,
      byte[] inputData) {
    try {
      // only AES encryption with CTR mode is supported
      if (version != 3) {
        throw new WBCSDKException(-4201);
      }
      if (mode != 4) {
        throw new WBCSDKException(-4202);
      }

      // checking input data
      if (inputData == null) {
        throw new WBCSDKException(-4205);
      } else if (inputData.length == 0) {
        throw new WBCSDKException(-4206);
      }

      // checking init vector
      if (key == null) {
        // key is the initial 16-byte counter block; it is copied and incremented once per block,
        // never passed to a table.
        throw new WBCSDKException(-4232);
      } else if (key.length != 16) {
        throw new WBCSDKException(-4207);
      }

      // basic table sanity check
      try {
        // Reading the first element at each level throws for a null or empty table, and the catch
        // below maps that to -4231 too. 512 = 4x4 cells x 2 nibble tables x 16 entries, the shape
        // lookupTable reads.
        int dim1 = Tstar.length;
        int dim2 = Tstar[0].length;
        int dim3 = Tstar[0][0].length;
        int dim4 = Tstar[0][0][0].length;
        if (Tstar == null || (dim1 * dim2 * dim3 * dim4) != 512) {
          throw new WBCSDKException(-4231);
        }

        dim1 = U.length;
        dim2 = U[0].length;
        dim3 = U[0][0].length;
        dim4 = U[0][0][0].length;
        // 65536 = 4x4 cells x 256 byte values x 16 output bytes, the shape applyStrips128 reads.
        if (U == null || (dim1 * dim2 * dim3 * dim4) != 65536) {
          throw new WBCSDKException(-4231);
        }

        dim1 = S.length;
        dim2 = S[0].length;
        dim3 = S[0][0].length;
        dim4 = S[0][0][0].length;
        int dim5 = S[0][0][0][0].length;
        // 61440 = 4x4 cells x 15 folds x 2 nibble halves x 128 packed bytes, as xorStrips128 and
        // lookupHalfByte read.
        if (S == null || (dim1 * dim2 * dim3 * dim4 * dim5) != 61440) {
          throw new WBCSDKException(-4231);
        }

        dim1 = Tx.length;
        dim2 = Tx[0].length;
        dim3 = Tx[0][0].length;
        dim4 = Tx[0][0][0].length;
        dim5 = Tx[0][0][0][0].length;
        // 147456 = 9 rounds x 4x4 cells x 256 values x 4 output bytes, for applyStrips32.
        if (Tx == null || (dim1 * dim2 * dim3 * dim4 * dim5) != 147456) {
          throw new WBCSDKException(-4231);
        }

        dim1 = Cmix.length;
        dim2 = Cmix[0].length;
        dim3 = Cmix[0][0].length;
        dim4 = Cmix[0][0][0].length;
        dim5 = Cmix[0][0][0][0].length;
        int dim6 = Cmix[0][0][0][0][0].length;
        // 110592 = 9 rounds x 4x4 cells x 3 folds x 2 halves x 128 bytes, for xorStrips32.
        if (Cmix == null || (dim1 * dim2 * dim3 * dim4 * dim5 * dim6) != 110592) {
          throw new WBCSDKException(-4231);
        }

        dim1 = G.length;
        dim2 = G[0].length;
        dim3 = G[0][0].length;
        dim4 = G[0][0][0].length;
        dim5 = G[0][0][0][0].length;
        // G and D must match the totals of Tx and Cmix, because each round uses them in the same
        // way.
        if (G == null || (dim1 * dim2 * dim3 * dim4 * dim5) != 147456) {
          throw new WBCSDKException(-4231);
        }

        dim1 = D.length;
        dim2 = D[0].length;
        dim3 = D[0][0].length;
        dim4 = D[0][0][0].length;
        dim5 = D[0][0][0][0].length;
        dim6 = D[0][0][0][0][0].length;
        if (D == null || (dim1 * dim2 * dim3 * dim4 * dim5 * dim6) != 110592) {
          throw new WBCSDKException(-4231);
        }

        dim1 = Tx16.length;
        dim2 = Tx16[0].length;
        dim3 = Tx16[0][0].length;
        dim4 = Tx16[0][0][0].length;
        // Tx16 and C must match the totals of U and S, and T128 must match Tstar.
        if (Tx16 == null || (dim1 * dim2 * dim3 * dim4) != 65536) {
          throw new WBCSDKException(-4231);
        }

        dim1 = C.length;
        dim2 = C[0].length;
        dim3 = C[0][0].length;
        dim4 = C[0][0][0].length;
        dim5 = C[0][0][0][0].length;
        if (C == null || (dim1 * dim2 * dim3 * dim4 * dim5) != 61440) {
          throw new WBCSDKException(-4231);
        }

        dim1 = T128.length;
        dim2 = T128[0].length;
        dim3 = T128[0][0].length;
        dim4 = T128[0][0][0].length;
        if (T128 == null || (dim1 * dim2 * dim3 * dim4) != 512) {
          throw new WBCSDKException(-4231);
        }
      } catch (Exception exception) {
        throw new WBCSDKException(-4231);
      }

      // core decrypt
      int keyLength = key.length;

      // Working on a copy keeps the increments below from changing the caller's array.
      byte[] entropy = new byte[keyLength];
      System.arraycopy(key, 0, entropy, 0, keyLength);

      byte[] block = new byte[keyLength];

      // Rounds up: 20 input bytes give 2 blocks, and only 4 bytes of the second keystream block
      // are used.
      int nbOfOperation = inputData.length / 16 + (inputData.length % 16 == 0 ? 0 : 1);
      byte[] outputData = new byte[inputData.length];

      int inputPosition = 0;
      for (int blockIndex = 0; blockIndex < nbOfOperation; blockIndex++) {
        byte[] decrypted = new byte[entropy.length];

        byte[][] roundOutputState = WbAesUtils.init_state();
        byte[][][] tyCache = WbAesUtils.init_strips32();
        byte[][][] mbCache = WbAesUtils.init_strips128();

        // Apply Tstar
        byte[] matrixInput = new byte[16];

        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
          for (int colIndex = 0; colIndex < 4; colIndex++) {
            // Reads the counter column by column into a row-major vector, so row r of matrixInput
            // holds counter bytes r, r+4, r+8 and r+12.
            matrixInput[((rowIndex << 2) + colIndex)] = entropy[rowIndex + (colIndex * 4)];
          }
        }

        byte[] matrixOutput = MstarMatrix.mul_array_by_matrix_128x128(matrixInput);

        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
          for (int colIndex = 0; colIndex < 4; colIndex++) {
            roundOutputState[rowIndex][colIndex] =
                lookupTable(matrixOutput[((rowIndex << 2) + colIndex)], Tstar[rowIndex][colIndex]);
          }
        }

        // Apply U to the mb matrix
        applyStrips128(mbCache, roundOutputState, U);

        // Combine the mb matrix into the state with S
        xorStrips128(roundOutputState, mbCache, S);

        // makes the 9 rounds
        for (int round = 0; round < 9; round++) {
          // shift rows of the round output
          shiftRows(roundOutputState);

          // xorStrips32 reads tyCache exactly as applyStrips32 left it, so this pair cannot be
          // split or reordered.
          applyStrips32(tyCache, roundOutputState, Tx[round]);
          xorStrips32(roundOutputState, tyCache, Cmix[round]);

          applyStrips32(tyCache, roundOutputState, G[round]);
          xorStrips32(roundOutputState, tyCache, D[round]);
        }

        // shift rows of the round output
        shiftRows(roundOutputState);

        // Apply Tx16
        applyStrips128(mbCache, roundOutputState, Tx16);
        xorStrips128(roundOutputState, mbCache, C);

        // apply the T128 tables and the output matrix
        byte[] finalInput = new byte[16];
        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
          for (int colIndex = 0; colIndex < 4; colIndex++) {
            finalInput[((rowIndex << 2) + colIndex)] =
                lookupTable(roundOutputState[rowIndex][colIndex], T128[rowIndex][colIndex]);
          }
        }

        byte[] finalOutput = MstarMatrix128.mul_array_by_matrix_128x128(finalInput);

        for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
          for (int colIndex = 0; colIndex < 4; colIndex++) {
            // Reverses the transposition done at the start, putting the row-major result back in
            // column order.
            decrypted[rowIndex + (colIndex * 4)] = finalOutput[((rowIndex << 2) + colIndex)];
          }
        }

        System.arraycopy(decrypted, 0, block, 0, decrypted.length);

        /*
         * XOR operation to add the cipher to the decoded data
         */
        for (int i = 0; i < 16; i++, inputPosition++) {
          // Stopping at the end of the input lets the last, partial block use only its leading
          // keystream bytes.
          if (inputPosition < inputData.length) {
            outputData[inputPosition] = (byte) (block[i] ^ inputData[inputPosition]);
          } else {
            break;
          }
        }

        /*
         * increases the IV number
         */
        int carry = 1;
        // Adds one to the counter as a big-endian 128-bit number: ...00 FF becomes ...01 00, and
        // all 0xFF wraps to zero with the carry dropped.
        for (int i = (keyLength - 1); i >= 0; i--) {
          int sum = (entropy[i] & 0xFF) + carry;
          carry = (sum > 255) ? 1 : 0;
          entropy[i] = (byte) sum;
        }
      }

      return new UtilitiesSDKCryptoResponse(0, outputData);

    } catch (WBCSDKException e) {
      return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
    } catch (Exception e) {
      return new UtilitiesSDKCryptoResponse(-4299);
    }
  }

  /**
   * Decodes each pair of characters with the first as the high nibble, so "3f" gives 0x3F. It
   * returns the number of bytes written and ignores an odd trailing character. No characters are
   * checked here; hexToBytes does that beforehand.
   */
  public static int decodeHex(String s, byte[] output, int offset) {
    int length = s.length() / 2;

    for (int index = 0; index < length; index++) {
      output[index] =
          (byte)
              ((hexNibble(s.charAt(index << 1)) << 4)
                  + (hexNibble(s.charAt((index << 1) + 1)) & 0xFF));
    }

    return length;
  }

  /**
   * Picks the branch by comparing against 'a' and then 'A', which relies on '0'-'9' sorting below
   * 'A' and 'A' below 'a'. For example 'c' and 'C' both give 12, and '7' gives 7.
   */
  private static byte hexNibble(char ch) {
    byte out;

    if (ch >= 'a') {
      out = (byte) (ch - 'a' + 10);
    } else if (ch >= 'A') {
      out = (byte) (ch - 'A' + 10);
    } else {
      out = (byte) (ch - '0');
    }

    return out;
  }

  /**
   * Rotates the 4-byte word left in place by nbRotation positions, so case 3 equals one step to
   * the right. Any count other than 1 to 3 leaves the word unchanged.
   */
  private static void rotateWord(byte[] input, int nbRotation) {
    byte previous;

    switch (nbRotation) {
      case 1:
        previous = input[0];
        input[0] = input[1];
        input[1] = input[2];
        input[2] = input[3];
        input[3] = previous;
        break;
      case 2:
        previous = input[0];
        byte previous2 = input[1];
        input[0] = input[2];
        input[1] = input[3];
        input[2] = previous;
        input[3] = previous2;
        break;
      case 3:
        previous = input[3];
        input[3] = input[2];
        input[2] = input[1];
        input[1] = input[0];
        input[0] = previous;
        break;
      default:
        // none
    }
  }

  /**
   * Rotates row r left by r positions and leaves row 0 fixed, acting on the row-major state.
   */
  private static void shiftRows(byte[][] state) {
    rotateWord(state[1], 1);
    rotateWord(state[2], 2);
    rotateWord(state[3], 3);
  }

  /**
   * Splits the byte into nibbles and maps the high one through table[0] and the low one through
   * table[1]. For 0x3A that is (table[0][3] << 4) | table[1][10], which is only a clean byte if
   * the entries are 4-bit values.
   */
  private static byte lookupTable(byte input, byte[][] table) {
    byte out;
    byte lowerCase = (byte) ((input & 0x0F) & 0xFF);
    byte upperCase = (byte) (((input & 0xFF) >>> 4) & 0xFF);

    out = (byte) ((table[1][lowerCase]) | ((table[0][upperCase]) << 4));

    return out;
  }

  /**
   * Joins the two 4-bit arguments into an index from 0 to 255 and reads a 128-byte table that
   * packs two entries per byte. Indexes below 128 take the low nibble of table[i]; 0xA5 (165)
   * takes the high nibble of table[37].
   */
  private static byte lookupHalfByte(byte toMix, byte toMixHalfByte, byte[] table) {
    byte b1;
    byte f = 0;
    byte input = (byte) ((toMix << 4) | toMixHalfByte);
    int iByte = input & 0xFF;

    // two 4-bit entries are packed per table byte
    if (iByte < 128) {
      f = (byte) ((table[iByte]) & 0x0F);
    } else {
      f = (byte) (((table[iByte - 128]) >>> 4) & 0x0F);
    }

    b1 = f;

    return b1;
  }

  /**
   * Combines the two bytes nibble by nibble: both high nibbles go through tables[0] and both low
   * nibbles through tables[1]. The two 4-bit results are then packed back into one byte.
   */
  private static byte lookupByte(byte input, byte toMix, byte[][] tables) {
    byte high = lookupHalfByte(
        (byte) (((int) input & 0xFF) >>> 4), (byte) (((int) toMix & 0xFF) >>> 4), tables[0]);
    byte low = lookupHalfByte((byte) (input & 0x0F), (byte) (toMix & 0x0F), tables[1]);

    return (byte) ((high << 4) | low);
  }

  /**
   * Looks up four bytes per cell and stores byte k of cell (r,c) at strips[k][c][r]. xorStrips32
   * then builds output cell (R,C) from byte R of the four cells in column C, so this layer mixes
   * within each column.
   */
  private static void applyStrips32(byte[][][] strips, byte[][] state, byte[][][][] tables) {
    for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
      for (int colIndex = 0; colIndex < 4; colIndex++) {
        for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
          int value = state[rowIndex][colIndex] & 0xFF;
          strips[byteIndex][colIndex][rowIndex] = tables[rowIndex][colIndex][value][byteIndex];
        }
      }
    }
  }

  /**
   * Looks up 16 bytes per cell and stores byte b of cell k at strips[b/4][b%4][k]. xorStrips128
   * then builds output cell (R,C) from byte 4R+C of all 16 cells, so this layer mixes the whole
   * 128-bit state.
   */
  private static void applyStrips128(byte[][][] strips, byte[][] state, byte[][][][] tables) {
    for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
      for (int colIndex = 0; colIndex < 4; colIndex++) {
        int cellIndex = (rowIndex << 2) + colIndex;
        for (int byteIndex = 0; byteIndex < 16; byteIndex++) {
          int value = state[rowIndex][colIndex] & 0xFF;
          strips[byteIndex / 4][byteIndex % 4][cellIndex] =
              tables[rowIndex][colIndex][value][byteIndex];
        }
      }
    }
  }

  // folds the 4 strip bytes of each cell into the state through the XOR tables
  private static void xorStrips32(byte[][] state, byte[][][] strips, byte[][][][][] tables) {
    for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
      for (int colIndex = 0; colIndex < 4; colIndex++) {
        // Starts from the last strip byte and folds toward byte 0, using the cell's three fold
        // tables in reverse index order.
        state[rowIndex][colIndex] = strips[rowIndex][colIndex][3];
        for (int byteIndex = 2; byteIndex != -1; byteIndex--) {
          state[rowIndex][colIndex] =
              lookupByte(
                  strips[rowIndex][colIndex][byteIndex],
                  state[rowIndex][colIndex],
                  tables[rowIndex][colIndex][byteIndex]);
        }
      }
    }
  }

  // folds the 16 strip bytes of each cell into the state through the XOR tables
  private static void xorStrips128(byte[][] state, byte[][][] strips, byte[][][][][] tables) {
    for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
      for (int colIndex = 0; colIndex < 4; colIndex++) {
        // Seeds with strip byte 15 and folds in bytes 14 down to 0, which is why each cell has 15
        // fold tables.
        state[rowIndex][colIndex] = strips[rowIndex][colIndex][15];
        for (int byteIndex = 14; byteIndex != -1; byteIndex--) {
          state[rowIndex][colIndex] =
              lookupByte(
                  strips[rowIndex][colIndex][byteIndex],
                  state[rowIndex][colIndex],
                  tables[rowIndex][colIndex][byteIndex]);
        }
      }
    }
  }

  /**
   * Returns the low nbBit bits set, so 8 gives 0xFF. Because the shift count is taken mod 64, both
   * 64 and 0 give all 64 bits.
   */
  public static long bitMask(int nbBit) {
    return 0xFFFFFFFFFFFFFFFFL >>> ((64 - nbBit) % 64);
  }
}
