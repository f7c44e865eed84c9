/*
 * Converts a Digipass between its byte vectors and a DigipassActivator, whose digipassParams hold
 * the settings, stateData the state and the application slots the per-application settings and
 * counters. Loading parses the static vector first, because the dynamic vector's expected length
 * and its application slots depend on the version and application count found there. The version
 * byte at index 1 selects the fixed 56-byte layout or the variable one, each with its own reader
 * and writer methods. toDynamicVector applies the same version test, so a loaded Digipass is
 * written back in the layout it was read from. Codeword decoding and the state flag byte are
 * handled by helpers shared by both layouts.
 */
package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OtpGenerator.CodecUtils;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.DigipassSDKReturnCodes;

/**
 * Reads a Digipass from its static vector (settings) and dynamic vector (state), and writes the
 * dynamic vector back.
 * <p>
 * Versions up to 7 use 56-byte vectors. Static vector (the SV_IDX_ offsets of VDS_Constant): 1 version, 2..4 serial
 * prefix, 5..20 master key, 22 activation type (high nibble 0x20 high security, low nibble 0 hex),
 * 23 password check level, 24 password min length, 25 password rules (0x01 mandatory, 0x02 weak
 * password control), 26 password fatal, 29 iteration number, 30 penalty reset mode, 31 and 40 the
 * two applications (codeword 4, output type, response length, check digit, enabled), 39 and 49
 * their type (2 = signature, with the field count at 48), 50 reactivation fatal, 0 bit 0x01 check
 * digit on the activation code. Dynamic vector (the project's own layout from byte 26 on, where it
 * differs from VDS_Constant's DV_IDX_ offsets): 0 storage version, 1 status, 2..8 serial suffix,
 * 9 reactivation fatal counter, 10..25 encrypted keys, 26 creation version, 27 state flags,
 * 28 device type, 29 sequence number, 30 counter byte, 31 payload key type, 32 enabled
 * applications (bit per application), 34 and 42 event counter and last time of each application,
 * 50..53 password check value, 54 password fatal counter.
 * <p>
 * Versions 8 and up use the longer form below (offsets in V8_*): the static vector starts with
 * the version at byte 1 and its length minus 4 at bytes 2..3; the dynamic vector ends with the
 * first 4 bytes of the SHA-256 of the rest.
 */
public final class AccountLoader {

    /**
     * Both vectors of versions up to 7 must be exactly this long.
     */
    private static final int V7_LENGTH = 56;
    /**
     * Offset of the first 44-byte application record in a version 8 static vector; byte 53 just
     * before it holds the application count.
     */
    private static final int V8_APPS = 54;
    private static final int APP_LENGTH = 44;
    /**
     * Offset of the first per-application record in a version 8 dynamic vector; byte 89 just
     * before it holds the application count.
     */
    private static final int V8_DV_APPS = 90;
    /**
     * Each dynamic record is one enabled byte, then four bytes of event counter and four of last
     * time used.
     */
    private static final int DV_APP_LENGTH = 9;

    private AccountLoader() {
    }

    /**
     * Loads a Digipass that is not activated yet from its static vector.
     */
    public static DigipassActivator loadFromStaticVector(byte[] staticVector) {
        if (staticVector == null)
            throw new DigipassException(DigipassSDKReturnCodes.STATIC_VECTOR_NULL);
        // Bytes 1 to 3 are read before the layout is known, so shorter input is rejected here.
        if (staticVector.length < 4)
            throw new DigipassException(DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH);
        DigipassActivator digipass = new DigipassActivator();
        DigipassParams params = digipass.digipassParams;
        params.version = staticVector[1];
        if (params.version <= 7) {
            if (staticVector.length != V7_LENGTH)
                throw new DigipassException(DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH);
            readStaticV7(digipass, staticVector);
        } else {
            // The declared length at bytes 2..3 excludes the four header bytes; for example 0x00
            // 0x5E (94) requires exactly 98 bytes, which is also the minimum, room for the default
            // application record alone.
            if (staticVector.length != (((staticVector[2] & 0xFF) << 8) + (staticVector[3] & 0xFF)) + 4
                    || staticVector.length < V8_APPS + APP_LENGTH)
                throw new DigipassException(DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH);
            readStaticV8(digipass, staticVector);
        }
        // Stored only once parsing has succeeded.
        params.staticVector = CodecUtils.copyBytes(staticVector);
        return digipass;
    }

    /**
     * Loads a Digipass from its static and dynamic vectors.
     */
    public static DigipassActivator loadFromVectors(byte[] staticVector, byte[] dynamicVector) {
        DigipassActivator digipass = loadFromStaticVector(staticVector);
        if (dynamicVector == null)
            throw new DigipassException(DigipassSDKReturnCodes.DYNAMIC_VECTOR_NULL);
        if (digipass.digipassParams.version <= 7) {
            if (dynamicVector.length != V7_LENGTH)
                throw new DigipassException(DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH);
            // Values read here overwrite some set from the static vector, such as each
            // application's enabled flag.
            readDynamicV7(digipass, dynamicVector);
        } else {
            // The expected length counts one 9-byte record per application plus one for the
            // default application and the 4-byte check; with 2 applications that is 90 + 27 + 4 =
            // 121 bytes.
            if (dynamicVector.length != V8_DV_APPS + DV_APP_LENGTH * (digipass.applicationCount + 1) + 4)
                throw new DigipassException(DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH);
            readDynamicV8(digipass, dynamicVector);
        }
        return digipass;
    }

    /**
     * Loads a Digipass protected by an encryption key, checking the key first.
     */
    public static DigipassActivator load(byte[] staticVector, byte[] dynamicVector, byte[] key) {
        // Only the key's length is checked; a nonzero code from validateKeyLength is thrown before
        // either vector is read.
        int returnCode = DigipassActivator.validateKeyLength(key);
        if (returnCode != 0)
            throw new DigipassException(returnCode);
        return loadFromVectors(staticVector, dynamicVector);
    }

    /**
     * Writes the dynamic vector of a Digipass.
     */
    public static byte[] toDynamicVector(DigipassActivator digipass) {
        return digipass.digipassParams.version <= 7 ? writeDynamicV7(digipass) : writeDynamicV8(digipass);
    }

    // ---------------------------------------------------------------- versions up to 7

    private static void readStaticV7(DigipassActivator digipass, byte[] sv) {
        DigipassParams params = digipass.digipassParams;
        // The three-byte prefix; readDynamicV7 later appends the seven-byte suffix to it.
        params.serialNumber = new String(sv, 2, 3);
        System.arraycopy(sv, 5, params.masterKey, 0, 16);
        params.useChecksumForActivationCode = (sv[0] & 0x01) != 0;
        // Hex format needs the low nibble of byte 22 to be zero and high security needs the high
        // nibble to be exactly 2, so 0x20 gives both.
        params.activationCodeFormatHexa = (sv[22] & 0x0F) == 0;
        params.highSecurity = (sv[22] & 0xF0) == 0x20;
        params.passwordCheckLevel = sv[23];
        params.passwordMinLength = sv[24];
        // Versions up to 7 have no maximum length byte, so a fixed 16 is used.
        params.passwordMaxLength = 16;
        params.passwordMandatory = (sv[25] & 0x01) != 0;
        params.weakPasswordControl = (sv[25] & 0x02) != 0;
        params.passwordFatal = sv[26];
        params.iterationNumber = sv[29];
        params.penaltyResetMode = sv[30];
        params.reactivationFatal = sv[50];
        // This layout holds exactly two applications, with records at offsets 31 and 40.
        digipass.applicationCount = 2;
        for (int i = 0; i < 2; i++) {
            int offset = 31 + 9 * i;
            CodeFormat app = new CodeFormat();
            app.index = (byte) (i + 1);
            // Must run before the field count below, which reads the xor options this decodes.
            setCodeword(app, sv, offset);
            app.outputType = sv[offset + 4];
            app.responseLength = sv[offset + 5];
            app.checkDigit = sv[offset + 6] != 0;
            app.enabled = sv[offset + 7] != 0;
            // An application whose type byte is 2 takes its field count from byte 48; any other
            // gets one field when either xor bit of its codeword is set, else none, so a codeword
            // with only 0x10000 set and type 0 gives one field.
            int fields = (sv[i == 0 ? 39 : 49] == 2) ? sv[48] : ((app.options.xorHigh || app.options.xorLow) ? 1 : 0);
            app.dataFieldNumber = (byte) fields;
            // Each field present accepts lengths 1 to LENGTH_DATA_FIELD_MAX; slots past the count
            // stay zero.
            for (int f = 0; f < fields; f++) {
                app.dataFieldsMinLength[f] = 1;
                app.dataFieldsMaxLength[f] = DigipassSDKConstants.LENGTH_DATA_FIELD_MAX;
            }
            // The old layout has no flag byte for this, so both applications get it.
            app.algorithm.derivationCompatible = true;
            // Runs last so the mirrored fields copy final values; hostCodeLength is never set in
            // this layout, so digitsAfter is 0.
            joinNames(app);
            digipass.getApplications()[i] = app;
        }
        // This layout has no default application record; only its index is set.
        digipass.defaultApplication.index = 100;
    }

    private static void readDynamicV7(DigipassActivator digipass, byte[] dv) {
        DigipassState state = digipass.stateData;
        state.storageVersion = dv[0];
        state.status = dv[1];
        // Completes the serial: three bytes from the static vector plus these seven.
        digipass.digipassParams.serialNumber += new String(dv, 2, 7);
        state.reactivationFatalCounter = dv[9];
        System.arraycopy(dv, 10, state.encryptedOtpKeys, 0, 16);
        state.creationVersion = dv[26];
        // Only bits 0x01 to 0x10 of byte 27 are decoded.
        readStateFlags(state, dv[27]);
        state.deviceType = dv[28];
        state.sequenceNumber = dv[29];
        state.counterByte = dv[30];
        state.payloadKeyType = dv[31];
        for (int i = 0; i < 2; i++) {
            CodeFormat app = digipass.getApplications()[i];
            // Bit 0 holds the first application and bit 1 the second; this replaces the enabled
            // byte read from the static vector.
            app.enabled = (dv[32] & (1 << i)) != 0;
            // Each application takes 8 bytes from offset 34, counter first and last time used
            // next, so the second application uses 42..45 and 46..49.
            app.eventCounter = CodecUtils.bytesToLong(CodecUtils.subBytes(dv, 34 + 8 * i, 4));
            app.lastTimeUsed = CodecUtils.bytesToLong(CodecUtils.subBytes(dv, 38 + 8 * i, 4));
        }
        System.arraycopy(dv, 50, state.checkValue, 0, 4);
        state.passwordFatalCounter = dv[54];
    }

    private static byte[] writeDynamicV7(DigipassActivator digipass) {
        DigipassState state = digipass.stateData;
        // A fresh zero array, so the unwritten bytes 33 and 55 stay zero and the enabled mask at
        // 32 can be built with OR.
        byte[] dv = new byte[V7_LENGTH];
        dv[0] = state.storageVersion;
        dv[1] = state.status;
        System.arraycopy(serialSuffix(digipass), 0, dv, 2, 7);
        dv[9] = state.reactivationFatalCounter;
        System.arraycopy(state.encryptedOtpKeys, 0, dv, 10, 16);
        dv[26] = state.creationVersion;
        dv[27] = stateFlags(state);
        dv[28] = state.deviceType;
        dv[29] = state.sequenceNumber;
        dv[30] = state.counterByte;
        dv[31] = state.payloadKeyType;
        for (int i = 0; i < 2; i++) {
            CodeFormat app = digipass.getApplications()[i];
            if (app.enabled)
                dv[32] |= (byte) (1 << i);
            // Four bytes of each value are stored, at the offsets readDynamicV7 reads them from.
            System.arraycopy(CodecUtils.longToBytes(app.eventCounter), 0, dv, 34 + 8 * i, 4);
            System.arraycopy(CodecUtils.longToBytes(app.lastTimeUsed), 0, dv, 38 + 8 * i, 4);
        }
        System.arraycopy(state.checkValue, 0, dv, 50, 4);
        dv[54] = state.passwordFatalCounter;
        return dv;
    }

    // ---------------------------------------------------------------- versions 8 and up

    private static void readStaticV8(DigipassActivator digipass, byte[] sv) {
        DigipassParams params = digipass.digipassParams;
        // The serial prefix sits at bytes 4..6 here because bytes 2..3 hold the length.
        params.serialNumber = new String(sv, 4, 3);
        System.arraycopy(sv, 7, params.masterKey, 0, 16);
        // Bytes 23 and 24 are bit flags, one setting per bit, instead of the nibble fields of the
        // older layout.
        params.activationCodeFormatHexa = (sv[23] & 0x01) != 0;
        params.useChecksumForActivationCode = (sv[23] & 0x02) != 0;
        params.highSecurity = (sv[23] & 0x04) != 0;
        params.dpPlusHighSecurity = (sv[23] & 0x08) != 0;
        params.passwordMandatory = (sv[23] & 0x10) != 0;
        params.weakPasswordControl = (sv[23] & 0x20) != 0;
        params.requiresPin = (sv[23] & 0x40) != 0;
        params.derivable = (sv[23] & 0x80) != 0;
        params.tokenDerivationAllowed = (sv[24] & 0x01) != 0;
        params.useSecretDerivation = (sv[24] & 0x02) != 0;
        params.multiDeviceActivationEnabled = (sv[24] & 0x04) != 0;
        params.whiteBoxEnabled = (sv[24] & 0x08) != 0;
        // This flag comes from the static vector but is kept in the state.
        digipass.stateData.secureChannelEnabled = (sv[24] & 0x10) != 0;
        params.passwordCheckLevel = sv[25];
        params.passwordMinLength = sv[26];
        params.passwordMaxLength = sv[27];
        params.passwordFatal = sv[28];
        params.reactivationFatal = sv[29];
        params.penaltyResetMode = sv[30];
        params.iterationNumber = sv[31];
        params.iterationPower = sv[32];
        params.deviceIdBitsNumber = sv[33];
        params.deviceIdDigitsNumber = sv[34];
        params.paddedLength = sv[35];
        params.initialParameter = sv[36];
        System.arraycopy(sv, 37, params.protectedKey, 0, 16);
        // The count is a signed byte; negative values, values above 8, or a vector too short for
        // count records plus the default one are rejected, so with 3 applications at least 54 + 44
        // × 4 = 230 bytes are needed.
        int count = sv[53];
        if (count < 0 || count > 8 || sv.length < V8_APPS + APP_LENGTH * (count + 1))
            throw new DigipassException(DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_FORMAT);
        digipass.applicationCount = count;
        for (int i = 0; i < count; i++)
            digipass.getApplications()[i] = readApplication(new CodeFormat(), sv, V8_APPS + APP_LENGTH * i);
        // The default application's record follows the last numbered one and is filled in place
        // rather than replaced.
        readApplication(digipass.defaultApplication, sv, V8_APPS + APP_LENGTH * count);
    }

    /**
     * Record layout from offset: 0 index, 1 flags, 2 output type, 3 response length, 4 host code
     * length, 5 field count, 6..9 codeword, 10 algorithm flags, 11 authentication mode, 12 input
     * mode, 14..21 and 22..29 per-field minimum and maximum lengths, 30..41 name; byte 13, flag
     * bit 0x10 and bytes 42..43 are not read.
     */
    private static CodeFormat readApplication(CodeFormat app, byte[] sv, int offset) {
        app.index = sv[offset];
        byte flags = sv[offset + 1];
        app.enabled = (flags & 0x01) != 0;
        app.dpPlus = (flags & 0x02) != 0;
        app.checkDigit = (flags & 0x04) != 0;
        app.singleUse = (flags & 0x08) != 0;
        app.pending = (flags & 0x20) != 0;
        app.outputType = sv[offset + 2];
        app.responseLength = sv[offset + 3];
        app.hostCodeLength = sv[offset + 4];
        app.dataFieldNumber = sv[offset + 5];
        setCodeword(app, sv, offset + 6);
        byte algorithmFlags = sv[offset + 10];
        app.algorithm.forceChallengeResponse = (algorithmFlags & 0x01) != 0;
        app.algorithm.derivationCompatible = (algorithmFlags & 0x02) != 0;
        app.algorithm.noDerivation = (algorithmFlags & 0x04) != 0;
        app.algorithm.tokenTypeOverride = (algorithmFlags & 0x08) != 0;
        app.authenticationMode = sv[offset + 11];
        app.inputMode = sv[offset + 12];
        System.arraycopy(sv, offset + 14, app.dataFieldsMinLength, 0, 8);
        System.arraycopy(sv, offset + 22, app.dataFieldsMaxLength, 0, 8);
        // The name runs to the first zero byte, at most 12 bytes; with no zero in offsets 30..41
        // all 12 are taken.
        int nameLength = 0;
        while (nameLength < 12 && sv[offset + 30 + nameLength] != 0)
            nameLength++;
        app.name = new String(sv, offset + 30, nameLength);
        joinNames(app);
        return app;
    }

    private static void readDynamicV8(DigipassActivator digipass, byte[] dv) {
        // The check covers every byte but the last four and is verified before any field is read,
        // so a mismatch leaves every state field unset.
        byte[] check = UtilitiesSDK.hash(DigipassSDKConstants.HASH_SHA_256, CodecUtils.subBytes(dv, 0, dv.length - 4)).getOutputData();
        for (int i = 0; i < 4; i++)
            if (check[i] != dv[dv.length - 4 + i])
                throw new DigipassException(DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_FORMAT);
        // Byte 89 must match the count from the static vector, which already fixed the length
        // checked in loadFromVectors.
        if (dv[V8_DV_APPS - 1] != digipass.applicationCount)
            throw new DigipassException(DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_FORMAT);
        DigipassState state = digipass.stateData;
        state.storageVersion = dv[0];
        state.status = dv[1];
        state.creationVersion = dv[2];
        digipass.digipassParams.serialNumber += new String(dv, 3, 7);
        state.reactivationFatalCounter = dv[10];
        state.passwordFatalCounter = dv[11];
        readStateFlags(state, dv[12]);
        // Version 8 adds two flags to the same byte, at 0x20 and 0x40.
        state.multiDeviceLicensed = (dv[12] & 0x20) != 0;
        state.hasSecondaryKey = (dv[12] & 0x40) != 0;
        state.deviceType = dv[13];
        state.sequenceNumber = dv[14];
        state.counterByte = dv[15];
        state.payloadKeyType = dv[16];
        // Byte 17 is skipped by both this reader and writeDynamicV8.
        state.mode = dv[18];
        state.option = dv[19];
        state.parameter = dv[20];
        System.arraycopy(dv, 21, state.checkValue, 0, 4);
        System.arraycopy(dv, 25, state.encryptedOtpKeys, 0, 16);
        System.arraycopy(dv, 41, state.encryptedDpPlusOtpKeys, 0, 16);
        System.arraycopy(dv, 57, state.protectedLicenseKey, 0, 16);
        System.arraycopy(dv, 73, state.protectedSecondarySecret, 0, 16);
        // Runs one past the count; the last record belongs to the default application.
        for (int i = 0; i <= digipass.applicationCount; i++) {
            CodeFormat app = i < digipass.applicationCount ? digipass.getApplications()[i] : digipass.defaultApplication;
            int offset = V8_DV_APPS + DV_APP_LENGTH * i;
            app.enabled = dv[offset] != 0;
            app.eventCounter = CodecUtils.bytesToLong(CodecUtils.subBytes(dv, offset + 1, 4));
            app.lastTimeUsed = CodecUtils.bytesToLong(CodecUtils.subBytes(dv, offset + 5, 4));
        }
    }

    private static byte[] writeDynamicV8(DigipassActivator digipass) {
        DigipassState state = digipass.stateData;
        // Same size formula as the check in loadFromVectors, so the written vector passes it on
        // reload.
        byte[] dv = new byte[V8_DV_APPS + DV_APP_LENGTH * (digipass.applicationCount + 1) + 4];
        dv[0] = state.storageVersion;
        dv[1] = state.status;
        dv[2] = state.creationVersion;
        System.arraycopy(serialSuffix(digipass), 0, dv, 3, 7);
        dv[10] = state.reactivationFatalCounter;
        dv[11] = state.passwordFatalCounter;
        dv[12] = (byte) (stateFlags(state) | (state.multiDeviceLicensed ? 0x20 : 0)
                | (state.hasSecondaryKey ? 0x40 : 0));
        dv[13] = state.deviceType;
        dv[14] = state.sequenceNumber;
        dv[15] = state.counterByte;
        dv[16] = state.payloadKeyType;
        dv[18] = state.mode;
        dv[19] = state.option;
        dv[20] = state.parameter;
        System.arraycopy(state.checkValue, 0, dv, 21, 4);
        System.arraycopy(state.encryptedOtpKeys, 0, dv, 25, 16);
        System.arraycopy(state.encryptedDpPlusOtpKeys, 0, dv, 41, 16);
        System.arraycopy(state.protectedLicenseKey, 0, dv, 57, 16);
        System.arraycopy(state.protectedSecondarySecret, 0, dv, 73, 16);
        // Needed for the count check in readDynamicV8 to pass on reload.
        dv[V8_DV_APPS - 1] = (byte) digipass.applicationCount;
        for (int i = 0; i <= digipass.applicationCount; i++) {
            CodeFormat app = i < digipass.applicationCount ? digipass.getApplications()[i] : digipass.defaultApplication;
            int offset = V8_DV_APPS + DV_APP_LENGTH * i;
            dv[offset] = (byte) (app.enabled ? 1 : 0);
            System.arraycopy(CodecUtils.longToBytes(app.eventCounter), 0, dv, offset + 1, 4);
            System.arraycopy(CodecUtils.longToBytes(app.lastTimeUsed), 0, dv, offset + 5, 4);
        }
        // Computed last, over all other bytes; any byte changed after this line would fail the
        // check on load.
        byte[] check = UtilitiesSDK.hash(DigipassSDKConstants.HASH_SHA_256, CodecUtils.subBytes(dv, 0, dv.length - 4)).getOutputData();
        System.arraycopy(check, 0, dv, dv.length - 4, 4);
        return dv;
    }

    // ---------------------------------------------------------------- shared

    private static void setCodeword(CodeFormat app, byte[] vector, int offset) {
        // Keeps the raw bytes and also decodes the same four bytes as a number for CodeOptions.
        System.arraycopy(vector, offset, app.algorithm.codeword, 0, 4);
        long codeword = CodecUtils.bytesToLong(CodecUtils.subBytes(vector, offset, 4));
        app.options = new CodeOptions(codeword);
        app.algorithm.eventBased = app.options.counterBased;
        // Either the time window bit or the time-based bit makes the application time based.
        app.algorithm.timeBased = app.options.useTimeWindow || app.options.timeBased;
        app.algorithm.timeStepShift = app.options.shiftAmount;
        // Shifts of 8 to 15 count as extended; for example 0x2008 gives shift 8, extended and
        // event based.
        app.algorithm.extendedTimeStep = app.options.shiftAmount > 7;
        app.algorithm.scoreCapable = app.options.hasChecksum;
        // Two bits: 2 for the high xor option, 1 for the low, 3 for both.
        app.algorithm.challengeFlags = (app.options.xorHigh ? 2 : 0) | (app.options.xorLow ? 1 : 0);
    }

    /**
     * The generator reads some settings under its own names: they hold the same values.
     */
    private static void joinNames(CodeFormat app) {
        // Values are copied, so a later change to outputType or the other originals does not reach
        // these fields.
        app.mode = app.outputType;
        app.digitsBefore = app.responseLength;
        app.digitsAfter = app.hostCodeLength;
        app.fieldCount = app.dataFieldNumber;
        app.withCheckDigit = app.checkDigit;
    }

    /**
     * Bits above 0x10 are left to the callers; version 8 reads 0x20 and 0x40 itself.
     */
    private static void readStateFlags(DigipassState state, byte flags) {
        state.passwordProtected = (flags & 0x01) != 0;
        state.passwordInKeyDerivation = (flags & 0x02) != 0;
        state.derivationUsed = (flags & 0x04) != 0;
        state.tokenDerivationActivated = (flags & 0x08) != 0;
        state.passwordDerivationActivated = (flags & 0x10) != 0;
    }

    /**
     * Inverse of readStateFlags; both must use the same bit assignments or written vectors reload
     * with different flags.
     */
    private static byte stateFlags(DigipassState state) {
        return (byte) ((state.passwordProtected ? 0x01 : 0) | (state.passwordInKeyDerivation ? 0x02 : 0)
                | (state.derivationUsed ? 0x04 : 0) | (state.tokenDerivationActivated ? 0x08 : 0)
                | (state.passwordDerivationActivated ? 0x10 : 0));
    }

    /**
     * Takes the serial's bytes after the three-byte prefix, at most seven; a shorter serial leaves
     * trailing zeros, and one under three bytes gives a negative copy length, which
     * System.arraycopy rejects with an exception.
     */
    private static byte[] serialSuffix(DigipassActivator digipass) {
        byte[] suffix = new byte[7];
        byte[] serial = digipass.digipassParams.serialNumber.getBytes();
        System.arraycopy(serial, 3, suffix, 0, Math.min(7, serial.length - 3));
        return suffix;
    }
}
