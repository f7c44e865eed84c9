/*
 * Holds the state read from and written to the dynamic vector; the key buffers and secure channel
 * keys below belong to neither layout, and secureChannelEnabled comes from the static vector.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * The Digipass state kept in the dynamic vector.
 */
public class DigipassState {
    public byte status;
    public byte storageVersion;
    public byte creationVersion;
    public byte reactivationFatalCounter;
    public byte passwordFatalCounter;
    public byte deviceType;
    public byte sequenceNumber;
    public byte counterByte;
    public byte payloadKeyType;

    public boolean passwordProtected;
    public boolean passwordInKeyDerivation;
    public boolean derivationUsed;
    public boolean tokenDerivationActivated;
    public boolean passwordDerivationActivated;
    public boolean secureChannelEnabled;

    /**
     * Four bytes, at 50 in version 7 and at 21 in version 8.
     */
    public byte[] checkValue = new byte[4];
    /**
     * Sixteen bytes, at 10 in version 7 and at 25 in version 8.
     */
    public byte[] encryptedOtpKeys = new byte[16];
    public byte[] encryptedDpPlusOtpKeys = new byte[16];
    public byte[] auxiliaryKeys = new byte[16];
    public byte[] auxiliaryDpPlusKeys = new byte[16];
    public byte[] keyBuffer3 = new byte[16];
    public byte[] keyMaterial3 = new byte[16];

    // secure channel secrets (in clear while in use)
    public byte[] payloadKey = new byte[16];
    public byte[] payloadIntegrityKey = new byte[16];
    public byte[] secureChannelKey = new byte[16];
    public byte[] secureChannelIntegrityKey = new byte[16];

    // multi-device
    public boolean multiDeviceLicensed;
    public boolean hasSecondaryKey;
    /**
     * Version 8 only; this and the next two fields sit at dynamic bytes 18 to 20.
     */
    public byte mode;
    public byte option;
    public byte parameter;
    public byte[] protectedLicenseKey = new byte[16];
    public byte[] protectedSecondarySecret = new byte[16];
}
