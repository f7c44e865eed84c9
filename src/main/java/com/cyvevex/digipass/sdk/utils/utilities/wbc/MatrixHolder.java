package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.wbc.MzdMatrix;

/**
 * Mutable pair of a matrix and an int status, both public.
 */
public class MatrixHolder {
    /**
     * Nothing links the two fields: until set, matrix is null and status is 0.
     */
    public MzdMatrix matrix;
    public int status;
}
