package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * [SDK API] (v4.x) The WBCSDKTables interface provides WBC tables to the WBCSDK for encryption and decryption.
 */
public interface WBCSDKTables {

    /**
     * Returns the initial encoding table for white-box cryptography.
     * The exact content of this table depends on the crypto mechanism.
     *
     * @return The initial encoding table for white-box cryptography.
     */
    public MzdMatrix getInitialEncoding ();

    /**
     * Returns the Type IA input substitution-boxes table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the four
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IA input substitution-boxes table for white-box cryptography.
     */
    public byte[][][][] getTypeIA_input_sbox ();

    /**
     * Returns the Type IA Michaelson and exponentiation matrices table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the four
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IA Michaelson and exponentiation matrices table for white-box cryptography.
     */
    public byte[][][][] getTypeIAs ();

    /**
     * Returns the Type IV-IA (output of type IAs) encodings table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the five
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IV-IA (output of type IAs) encodings table for white-box cryptography.
     */
    public byte[][][][][] getTypeIV_IAs ();

    /**
     * Returns the Type II permutation matrices table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the
     * five dimensions depend on the crypto mechanism.
     *
     * @return The Type II permutation matrices table for white-box cryptography.
     */
    public byte[][][][][] getTypeIIs ();

    /**
     * Returns the Type IV-II (output of type IIs) encodings table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the six
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IV-II (output of type IIs) encodings table for white-box cryptography.
     */
    public byte[][][][][][] getTypeIV_IIs ();

    /**
     * Returns the Type III permutation matrices table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters
     * in the five dimensions depend on the crypto mechanism.
     *
     * @return The Type III permutation matrices table for white-box cryptography.
     */
    public byte[][][][][] getTypeIIIs ();

    /**
     * Returns the Type IV-III (output of type IIIs) encodings table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the six
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IV-III (output of type IIIs) encodings table for white-box cryptography.
     */
    public byte[][][][][][] getTypeIV_IIIs ();

    /**
     * Returns the Type IB Michaelson, concatenation and inverted exponentiation matrices table
     * for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the four
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IB Michaelson, concatenation and inverted exponentiation matrices
     * table for white-box cryptography.
     */
    public byte[][][][] getTypeIBs ();

    /**
     * Returns the Type IV-IB (output of type IBs) encodings table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the five
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IV-IB (output of type IBs) encodings table for white-box cryptography.
     */
    public byte[][][][][] getTypeIV_IBs ();

    /**
     * Returns the Type IB output substitution-boxes decoding table for white-box cryptography.
     * The exact content of this table and the exact values of the parameters in the four
     * dimensions depend on the crypto mechanism.
     *
     * @return The Type IB output substitution-boxes decoding table for white-box cryptography.
     */
    public byte[][][][] getTypeIB_output_sbox_inv ();

    /**
     * Returns the final decoding table for white-box cryptography. The exact content of this
     * table depends on the crypto mechanism.
     *
     * @return The final decoding table for white-box cryptography.
     */
    public MzdMatrix getFinalDecoding ();

}
