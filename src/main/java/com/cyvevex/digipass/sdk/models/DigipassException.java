package com.cyvevex.digipass.sdk.models;

/**
 * Carries a DIGIPASS SDK return code out of the vector codec and the engine.
 */
public class DigipassException extends RuntimeException {
    private final int errorCode;

    public DigipassException(int errorCode) {
        // The message is only the code in decimal. Use getErrorCode for the value.
        super(Integer.toString(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
