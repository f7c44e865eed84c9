/*
 * Source of the white-box tables: ten byte arrays of four to six dimensions and two MzdMatrix
 * encodings. WBCSDK.encrypt reads all of them in one pass under a lock.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

public interface WBCSDKTables {

	MzdMatrix getInitialEncoding();

	byte[][][][] getTypeIA_input_sbox();

	byte[][][][] getTypeIAs();

	byte[][][][][] getTypeIV_IAs();

	byte[][][][][] getTypeIIs();

	byte[][][][][][] getTypeIV_IIs();

	byte[][][][][] getTypeIIIs();

	byte[][][][][][] getTypeIV_IIIs();

	byte[][][][] getTypeIBs();

	byte[][][][][] getTypeIV_IBs();

	byte[][][][] getTypeIB_output_sbox_inv();

	MzdMatrix getFinalDecoding();

}
