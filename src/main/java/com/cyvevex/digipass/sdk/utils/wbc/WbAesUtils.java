/*
 * Allocates the zero-filled, rectangular byte arrays that hold the white-box AES tables. The
 * init_arrayN helpers build an array of N dimensions, and each named method fixes the shape of one
 * table kind. Some pairs of tables share a shape: typeIIs and typeIIIs, typeIAs and typeIBs,
 * typeIV_IAs and typeIV_IBs, and the two sbox tables.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

/**
 * Allocation helpers for the white-box AES tables
 * 
 */
public class WbAesUtils {

	/**
	 * Java fills new byte arrays with zeros, and a negative size throws
	 * NegativeArraySizeException.
	 */
	public static byte[][] init_array2(int n0, int n1) {
		return new byte[n0][n1];
	}

	public static byte[][][] init_array3(int n0, int n1, int n2) {
		return new byte[n0][n1][n2];
	}

	public static byte[][][][] init_array4(int n0, int n1, int n2, int n3) {
		return new byte[n0][n1][n2][n3];
	}

	public static byte[][][][][] init_array5(int n0, int n1, int n2, int n3, int n4) {
		return new byte[n0][n1][n2][n3][n4];
	}

	public static byte[][][][][][] init_array6(int n0, int n1, int n2, int n3, int n4, int n5) {
		return new byte[n0][n1][n2][n3][n4][n5];
	}

	public static byte[][] init_state() {
		return init_array2(4, 4);
	}

	public static byte[][][] init_strips32() {
		return init_array3(4, 4, 4);
	}

	public static byte[][][] init_strips128() {
		return init_array3(4, 4, 16);
	}

	public static byte[][][][] init_typeIA_input_sbox() {
		return init_array4(4, 4, 2, 16);
	}

	public static byte[][][][] init_typeIAs() {
		return init_array4(4, 4, 256, 16);
	}

	public static byte[][][][][] init_typeIV_IAs() {
		return init_array5(4, 4, 15, 2, 128);
	}

	/**
	 * This takes 9*4*4*256*4 = 147,456 bytes, tied with typeIIIs as the largest allocation here.
	 * For comparison, typeIV_IIs below needs 9*4*4*3*2*128 = 110,592 bytes and typeIAs 4*4*256*16
	 * = 65,536.
	 */
	public static byte[][][][][] init_typeIIs() {
		return init_array5(9, 4, 4, 256, 4);
	}

	public static byte[][][][][][] init_typeIV_IIs() {
		return init_array6(9, 4, 4, 3, 2, 128);
	}

	public static byte[][][][][] init_typeIIIs() {
		return init_array5(9, 4, 4, 256, 4);
	}

	public static byte[][][][][][] init_typeIV_IIIs() {
		return init_array6(9, 4, 4, 3, 2, 128);
	}

	public static byte[][][][] init_typeIBs() {
		return init_array4(4, 4, 256, 16);
	}

	public static byte[][][][][] init_typeIV_IBs() {
		return init_array5(4, 4, 15, 2, 128);
	}

	public static byte[][][][] init_typeIB_output_sbox_inv() {
		return init_array4(4, 4, 2, 16);
	}

}
