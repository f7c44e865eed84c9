package com.cyvevex.digipass.sdk.utils.utilities.wbc;

/**
 * Decrypted data of a tagged table entry and the status of its retrieval (0 on success).
 */
public class MacData {
    public byte[] data;
    public int status;
}
