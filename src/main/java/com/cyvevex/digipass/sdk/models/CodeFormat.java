/*
 * Holds one application's settings and counters; AccountLoader fills it from the vectors and keeps
 * several values under two names.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * A crypto application of the Digipass: its settings from the static vector and its counters
 * from the dynamic vector.
 */
public class CodeFormat {

    /**
     * The algorithm of an application, decoded from its 4-byte codeword.
     */
    public static class Algorithm {
        public byte[] codeword = new byte[4];
        public boolean eventBased;
        public boolean timeBased;
        public boolean extendedTimeStep;
        public boolean scoreCapable;
        public boolean forceChallengeResponse;
        public boolean derivationCompatible;
        public boolean noDerivation;
        public boolean tokenTypeOverride;
        public long timeStepShift;
        public int challengeFlags;
    }

    public Algorithm algorithm = new Algorithm();
    /**
     * Every option is off until setCodeword replaces this with the decoded codeword.
     */
    public CodeOptions options = new CodeOptions(0);
    public byte index;
    public String name;
    public boolean enabled;
    public boolean pending;
    public boolean dpPlus;
    public boolean singleUse;
    public boolean checkDigit;
    public boolean withCheckDigit;
    public byte authenticationMode;
    public byte outputType;
    /**
     * Set by joinNames from outputType; like digitsBefore, digitsAfter, fieldCount and
     * withCheckDigit it is a copy, not a link.
     */
    public int mode;
    public int responseLength;
    public int hostCodeLength;
    public int digitsBefore;
    public int digitsAfter;
    public byte dataFieldNumber;
    public int fieldCount;
    public byte[] dataFieldsMinLength = new byte[8];
    public byte[] dataFieldsMaxLength = new byte[8];
    /**
     * Same arrays as the two fields above, so a write through either name shows in both, until one
     * of the fields is given a new array.
     */
    public byte[] minLengths = dataFieldsMinLength;
    public byte[] maxLengths = dataFieldsMaxLength;
    public int inputMode;
    public long eventCounter;
    public long lastTimeUsed;
}
