package com.cyvevex.digipass.sdk.utils.utilities.wbc;

/**
 * Mutable pair of a byte array and an int status, both public.
 */
public class MacData {
    /**
     * Nothing links the two fields: until set, data is null and status is 0.
     */
    public byte[] data;
    public int status;
}
