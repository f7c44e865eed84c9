package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;

/**
 * Matrix read from a tagged table entry and the status of its retrieval (0 on success).
 */
public class MatrixHolder {
    public MzdMatrix matrix;
    public int status;
}
