package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTables;
import com.cyvevex.digipass.sdk.utils.wbc.WbAesUtils;

/**
 * The built-in white-box tables of the secure channel. The table data is not in the repository:
 * these are placeholder tables of the same kind and dimensions.
 */
final class WhiteBoxTables implements WBCSDKTables {
    private static final MzdMatrix initialEncoding = new MzdMatrix(128, 128);
    private static final byte[][][][] typeIA_input_sbox = WbAesUtils.init_typeIA_input_sbox();
    private static final byte[][][][] typeIAs = WbAesUtils.init_typeIAs();
    private static final byte[][][][][] typeIV_IAs = WbAesUtils.init_typeIV_IAs();
    private static final byte[][][][][] typeIIs = WbAesUtils.init_typeIIs();
    private static final byte[][][][][][] typeIV_IIs = WbAesUtils.init_typeIV_IIs();
    private static final byte[][][][][] typeIIIs = WbAesUtils.init_typeIIIs();
    private static final byte[][][][][][] typeIV_IIIs = WbAesUtils.init_typeIV_IIIs();
    private static final byte[][][][] typeIBs = WbAesUtils.init_typeIBs();
    private static final byte[][][][][] typeIV_IBs = WbAesUtils.init_typeIV_IBs();
    private static final byte[][][][] typeIB_output_sbox_inv = WbAesUtils.init_typeIB_output_sbox_inv();
    private static final MzdMatrix finalDecoding = new MzdMatrix(128, 128);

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
