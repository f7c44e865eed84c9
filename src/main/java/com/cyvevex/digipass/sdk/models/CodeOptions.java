/*
 * Decodes a codeword once, in the constructor, into flags and small numeric fields; afterwards the
 * fields are plain values, so changing one updates none of the others.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * The generation options of an application, decoded from the bits of its codeword.
 */
public class CodeOptions {
    public int shiftAmount;      // bits 0-3
    public int padLow;           // bits 4-7
    /**
     * Always equal to padLow, since the codeword has a single padding nibble.
     */
    public int padHigh;
    /**
     * 1 when usesPadding is set, else 0.
     */
    public int padCount;
    public boolean doublePass;   // 0x100
    public boolean extraPass;    // 0x200
    public boolean foldHalves;   // 0x800
    public boolean copyLow;      // 0x1000
    public boolean counterBased; // 0x2000
    public boolean copyHigh;     // 0x4000
    public boolean useTimeWindow; // 0x8000
    public boolean xorLow;       // 0x10000
    public boolean xorHigh;      // 0x20000
    public int type;             // bits 18-19
    public boolean chained;      // 0x400000
    public boolean singlePass;   // 0x800000
    public boolean timeBased;    // 0x1000000
    public boolean hasChecksum;  // 0x2000000
    public boolean lowHalfMask;  // 0x4000000
    public boolean allowHexA;    // 0x8000000
    public boolean usesPadding;  // 0x10000000
    public boolean alphanumeric; // 0x20000000
    public boolean allowHexB;    // 0x40000000
    public boolean duplicateByte; // 0x80000000

    /**
     * For example 0x2008 gives shiftAmount 8, counterBased true and every other field zero or
     * false; only the low 32 bits are read, and bit 0x400 is not decoded.
     */
    public CodeOptions(long codeword) {
        shiftAmount = (int) (codeword & 0xF);
        padLow = (int) ((codeword >> 4) & 0xF);
        padHigh = padLow;
        doublePass = (codeword & 0x100L) != 0;
        extraPass = (codeword & 0x200L) != 0;
        foldHalves = (codeword & 0x800L) != 0;
        copyLow = (codeword & 0x1000L) != 0;
        counterBased = (codeword & 0x2000L) != 0;
        copyHigh = (codeword & 0x4000L) != 0;
        useTimeWindow = (codeword & 0x8000L) != 0;
        xorLow = (codeword & 0x10000L) != 0;
        xorHigh = (codeword & 0x20000L) != 0;
        // Two bits, so 0 to 3.
        type = (int) ((codeword >> 18) & 3);
        chained = (codeword & 0x400000L) != 0;
        singlePass = (codeword & 0x800000L) != 0;
        timeBased = (codeword & 0x1000000L) != 0;
        hasChecksum = (codeword & 0x2000000L) != 0;
        lowHalfMask = (codeword & 0x4000000L) != 0;
        allowHexA = (codeword & 0x8000000L) != 0;
        usesPadding = (codeword & 0x10000000L) != 0;
        alphanumeric = (codeword & 0x20000000L) != 0;
        allowHexB = (codeword & 0x40000000L) != 0;
        duplicateByte = (codeword & 0x80000000L) != 0;
        padCount = usesPadding ? 1 : 0;
    }
}
