/*
 * Holds the settings parsed from the static vector; versions up to 7 fill only part of them,
 * leaving for example iterationPower, the device id fields and protectedKey at their defaults.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * The Digipass settings read from the static vector.
 */
public class DigipassParams {
    public byte version;
    /**
     * The static prefix until the dynamic vector is read, then prefix plus seven-byte suffix.
     */
    public String serialNumber;
    public byte[] masterKey = new byte[16];
    public byte[] staticVector;

    public boolean activationCodeFormatHexa;
    public boolean useChecksumForActivationCode;
    public boolean highSecurity;
    public boolean dpPlusHighSecurity;
    public boolean passwordMandatory;
    public boolean weakPasswordControl;
    public boolean requiresPin;
    public boolean derivable;
    public boolean tokenDerivationAllowed;
    public boolean useSecretDerivation;
    public boolean multiDeviceActivationEnabled;
    public boolean whiteBoxEnabled;

    public byte passwordCheckLevel;
    public int passwordMinLength;
    /**
     * Read from the vector in version 8, fixed at 16 before.
     */
    public int passwordMaxLength;
    public byte passwordFatal;
    public byte reactivationFatal;
    public byte penaltyResetMode;
    public int iterationNumber;
    public byte iterationPower;
    public byte deviceIdBitsNumber;
    public int deviceIdDigitsNumber;
    public int paddedLength;

    // multi-device
    public byte[] protectedKey = new byte[16];
    public byte initialParameter;
}
