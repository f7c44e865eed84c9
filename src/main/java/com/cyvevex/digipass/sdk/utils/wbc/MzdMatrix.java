package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.wbc.obfuscated.WhiteBoxAes;

/**
 * Slim implementation of MZD matrices (dense matrices over GF(2))
 * 
 */
public class MzdMatrix {
	/* Fields */
	public int nrows, ncols;
	/* In words of m4ri_radix */
	public int width;
	public int rowstride;
	public long[][] rows;
	public long high_bitmask;
	public long low_bitmask;

	public byte flags;
	/* log_2(height of a block) */
	public byte blockrows_log;

	/* Constants */
	public static final int mzd_paddingwidth = 3;
	public static final byte mzd_flag_nonzero_offset = 1;
	public static final byte mzd_flag_nonzero_excess = 1 << 1;
	public static final byte mzd_flag_windowed_zerooffset = 1 << 2;
	public static final byte mzd_flag_windowed_zeroexcess = 1 << 3;
	public static final byte mzd_flag_windowed_ownsblocks = 1 << 4;
	public static final byte mzd_flag_multiple_blocks = 1 << 5;

	/**
	 * Returns the populated class
	 * 
	 * @param m
	 * @param n
	 */
	public MzdMatrix(int m, int n) {
		int width;

		this.nrows = m;
		this.ncols = n;

		// Words needed to hold n bits, rounded up: n = 128 gives 2, n = 1 gives 1, n = 0 gives 0.
		width = (n + 64 - 1) / 64;
		// An odd width of 3 or more is padded to an even rowstride, e.g. width 3 gives rowstride
		// 4.
		if (width >= 3 && (width & 1) != 0)
			this.rowstride = width + 1;
		else
			this.rowstride = width;
		this.width = width;

		if (this.width == 1) {
			this.high_bitmask = WhiteBoxAes.bitMask(n);
			this.low_bitmask = WhiteBoxAes.bitMask(n);
		} else {
			// When n is a multiple of 64, n % 64 is 0, so the mask is whatever bitMask(0) gives.
			this.high_bitmask = WhiteBoxAes.bitMask(n % 64);
			this.low_bitmask = ~0L;
		}

		// The excess flag marks a last word that holds fewer than 64 used bits.
		if (high_bitmask != ~0L)
			flags = mzd_flag_nonzero_excess;
		else
			flags = 0;

		offset = (short) (this.row_offset = this.offset_vector = 0);
		// Each row gets n words, not width words, so later word indexes past width stay in bounds.
		rows = new long[m][n];
	}

	public short offset;
	public int offset_vector;
	public int row_offset;

	public int mzd_is_windowed() {
		return flags & (mzd_flag_nonzero_offset | mzd_flag_windowed_zerooffset);
	}

	public int mzd_read_bit(int row, int col) {
		// Bit col sits at absolute position col + offset, split into a word index and a bit within
		// that word.
		return (int) ((rows[row][(col + offset) / 64] >>> ((col + offset) % 64)) & 1L);
	}

	/**
	 * Writes a (broadcasted) value into row x column position
	 * 
	 * @param row
	 * @param col
	 * @param value
	 */
	public void mzd_write_bit(int row, int col, int value) {
		// -(long) value is all ones for value 1 and zero for value 0, so only the low bit of value
		// should be set.
		rows[row][(col + offset) / 64] = (rows[row][(col + offset) / 64] & ~((1L) << ((col + offset) % 64)))
				| ((-(long) value) & (1L << ((col + offset) % 64)));
	}

	/**
	 * Xor a bit pattern at given position.
	 * 
	 * @param row
	 * @param col
	 * @param length
	 *            length of pattern
	 * @param bits
	 *            value with lower length bits set to pattern
	 */
	public void mzd_xor_bits(int row, int col, int length, long bits) {
		int spot = (col + offset) % 64;
		int wrd = (col + offset) / 64;
		rows[row][wrd] ^= bits << spot;
		// The pattern crosses into the next word, e.g. spot 60 with length 8 puts 4 bits in each
		// word.
		if (length > 64 - spot) {
			rows[row][wrd + 1] ^= bits >>> (64 - spot);
		}
	}

	/**
	 * Clear a bit pattern at given position.
	 * 
	 * @param row
	 * @param col
	 * @param length
	 *            length of pattern
	 */
	public void mzd_clear_bits(int row, int col, int length) {
		// length must be 1 to 64; with length 0 the shift is by 64, which Java reduces to 0, so
		// all 64 bits get cleared.
		long bits = 0xffffffffffffffffL >>> (64 - length);
		int spot = (col + offset) % 64;
		int wrd = (col + offset) / 64;
		rows[row][wrd] &= ~(bits << spot);

		if (length > 64 - spot)
			rows[row][wrd + 1] &= ~(bits >>> (64 - spot));
	}

	/**
	 * Read a bit pattern starting from position row x col up to row x (col + length - 1).
	 * 
	 * @param row
	 * @param col
	 * @param length
	 * @return the read bit pattern
	 */
	public long mzd_read_bits(int row, int col, int length) {
		long temp;
		int spot = (col + offset) % 64;
		// A positive right means the pattern runs past the end of the current word into the next
		// one.
		int right = spot + length - 64;
		int wrd = (col + offset) / 64;
		if (right <= 0)
			temp = rows[row][wrd] << (-right);
		else
			temp = (rows[row][wrd + 1] << (64 - right)) | (rows[row][wrd] >>> right);
		// Shifts the pattern to the low end; requires length between 1 and 64.
		return temp >>> (64 - length);
	}

	/**
	 * Clears all bits of the matrix.
	 * 
	 * @param clear
	 *            not used, the matrix is always zeroed
	 */
	public void mzd_set_ui(int clear) {
		// With offset 0, leftmask is all ones, so the whole first word is cleared.
		int truncated_low_bits = 64 - offset;
		long leftmask = ~0L << (64 - truncated_low_bits);
		int very_high_bits = (ncols + offset) % 64;
		long rightmask = WhiteBoxAes.bitMask(very_high_bits);

		// With one word per row, bits are cleared one at a time so bits outside the matrix stay as
		// they are.
		if (width == 1) {
			for (int r = 0; r < nrows; r++) {
				for (int i = 0; i < ncols; i++)
					mzd_write_bit(r, i, 0);
			}

		} else {
			for (int r = 0; r < nrows; r++) {
				rows[r][0] &= ~leftmask;
				for (int i = 1; i < width - 1; i++)
					rows[r][i] = 0;
				rows[r][width - 1] &= ~rightmask;
			}
		}
	}

	/**
	 * this = v * A, using only the first word of each row of A.
	 * 
	 * @param v
	 * @param A
	 * @param clear
	 *            if greater than 0, zero this matrix first
	 */
	public void _mzd_mul_va(MzdMatrix v, MzdMatrix A, int clear) {
		if (clear > 0)
			mzd_set_ui(0);
		final int nr = v.nrows;
		final int x = v.ncols;
		for (int i = 0; i < nr; i++) {
			for (int k = 0; k < x; k++) {
				if ((v.mzd_read_bit(i, k)) > 0) {
					// Only word 0 of each row of A is read, so correct results need ncols of 64 or
					// less.
					rows[i][0] ^= (A.rows[k][0] & WhiteBoxAes.bitMask(ncols % 64));
				}
			}
		}
	}

	/**
	 * Naive Matrix Multiply
	 * 
	 * @param A
	 * @param B
	 */
	public void mzd_mul_naive(MzdMatrix A, MzdMatrix B) {
		_mzd_mul_va(A, B, 1);
	}

	/**
	 * Set a a block in a MZD based on a scalar
	 * 
	 * @param scalar
	 * @param bitcount
	 * @param offset_row
	 * @param offset_col
	 */
	public void scalar2matrix_offset(int scalar, int bitcount, int offset_row, int offset_col) {

		// Writes the most significant of bitcount bits first, moving along the row and then down
		// to the next row.
		for (int r = offset_row; r < nrows && bitcount > 0; r++) {
			for (int c = offset_col; c < ncols && bitcount > 0; c++) {
				mzd_write_bit(r, c, (scalar >>> (bitcount - 1)) & 1);
				bitcount--;
			}
		}
	}

	/**
	 * Get scalar out of a MZD at a given offset
	 * 
	 * @param bitcount
	 * @param offset_row
	 * @param offset_col
	 * @return the scalar itself
	 */
	public int matrix2scalar_offset(int bitcount, int offset_row, int offset_col) {

		int scalar = 0;
		for (int r = offset_row; r < this.nrows && bitcount > 0; r++) {
			for (int c = offset_col; c < this.ncols && bitcount > 0; c++) {
				scalar |= ((this.mzd_read_bit(r, c)) & 1) << (bitcount - 1);
				bitcount--;
			}
		}
		return scalar;
	}

	/**
	 * Set a a block in a MZD based on a byte value
	 * 
	 * @param value
	 * @param offset_row
	 */
	public void byte2vector_offset(byte value, int offset_row) {
		scalar2matrix_offset(value, 8, offset_row, 0);
	}

	/**
	 * Set a vector from a matrix at a given offset
	 * 
	 * @param offset_row
	 * @return the byte read
	 */
	public byte vector2byte_offset(int offset_row) {
		return (byte) matrix2scalar_offset(8, offset_row, 0);
	}

	/**
	 * Array multiplied by a matrix with extended output
	 * 
	 * @param input
	 * @return output
	 */
	public byte[] mul_array_by_matrix(byte[] input) {
		byte[] output;
		MzdMatrix Matriz, nMatriz;
		// One byte per 8 rows, so a byte array 16 long suits a matrix with 128 rows; rows beyond a
		// multiple of 8 are ignored.
		int byteCount = nrows / 8;
		Matriz = new MzdMatrix(nrows, 1);
		for (int i = 0; i < byteCount; ++i) {
			// The input becomes a column vector, byte i filling rows 8i to 8i + 7, most
			// significant bit first.
			Matriz.byte2vector_offset(input[i], i << 3);
		}
		nMatriz = new MzdMatrix(nrows, Matriz.ncols);
		nMatriz.mzd_mul_naive(this, Matriz);
		output = new byte[byteCount];
		for (int i = 0; i < byteCount; ++i) {
			output[i] = nMatriz.vector2byte_offset(i << 3);
		}
		return output;
	}

	/**
	 * Array 128 long multiplied by a 128 size matrix, with extended output
	 * 
	 * @param input
	 * @return the product
	 */
	public byte[] mul_array_by_matrix_128x128(byte[] input) {
		return mul_array_by_matrix(input);
	}

}
