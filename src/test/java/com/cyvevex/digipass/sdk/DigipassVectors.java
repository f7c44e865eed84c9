package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * Builds static vectors, activation codes and XFADs in the layout AccountLoader reads.
 */
final class DigipassVectors {
    /**
     * The serial number is PREFIX + SUFFIX ("VDS1234567"). serialVector, activationCode and the
     * XFAD serial field all depend on it.
     */
    static final String PREFIX = "VDS";
    static final String SUFFIX = "1234567";
    static final String PASSWORD = "725913";
    static final byte[] MASTER_KEY = {0x0D, 0x65, 0x25, 0x35, 0x54, 0x67, 0x0D, 0x2D, 0x6F, 0x0A, 0x7D, 0x12, 0x65, 0x7A, 0x20, 0x41};
    /** An 8-byte DES key with odd parity, the OTP key hidden in the activation code. */
    static final byte[] OTP_KEY = {0x3F, 0x38, 0x54, 0x2B, 0x2A, 0x12, 0x73, 0x20};
    static final byte[] KEY = bytes(0x42, 16);

    /** Event and 1024-second time based, 8 decimal digits. */
    static final int CODEWORD_EVENT_TIME = 0x2000 | 0x8000 | 7;
    /** Two challenge halves, numeric input. */
    static final int CODEWORD_CHALLENGE = 0x30000;

    private DigipassVectors() {
    }

    /**
     * Every byte takes the low 8 bits of value, so bytes(0x42, 16) gives sixteen 0x42 bytes.
     */
    static byte[] bytes(int value, int length) {
        byte[] result = new byte[length];
        java.util.Arrays.fill(result, (byte) value);
        return result;
    }

    static String hex(byte[] data) {
        return UtilitiesSDK.bytesToHexa(data);
    }

    /**
     * Writes value big-endian into offset..offset+3, so putInt(b, 0, 0xA007) gives 00 00 A0 07.
     * The array needs offset + 4 bytes.
     */
    static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** A 56-byte static vector (version 7): application 1 event/time, application 2 challenge and signature. */
    static byte[] staticVector7(byte[] masterKey) {
        // Bytes not set stay zero. The version goes at byte 1, the prefix at 2..4 and the master
        // key at 5..20.
        byte[] sv = new byte[56];
        sv[1] = 7;
        System.arraycopy(PREFIX.getBytes(), 0, sv, 2, 3);
        System.arraycopy(masterKey, 0, sv, 5, 16);
        sv[21] = 30;
        sv[22] = 0x10;          // basic activation, hexadecimal
        sv[23] = 2;             // password check by hash
        sv[24] = 4;             // password min length
        sv[25] = 0x03;          // password mandatory, weak password control
        sv[26] = 3;             // password fatal
        sv[29] = 1;             // iterations
        sv[30] = 0;             // penalty reset: lock
        // Application 1's codeword goes at 31..34 and application 2's at 40..43. Each is followed
        // by its own settings.
        putInt(sv, 31, CODEWORD_EVENT_TIME);
        sv[36] = 8;
        sv[38] = 1;
        sv[39] = 1;
        putInt(sv, 40, CODEWORD_CHALLENGE);
        sv[45] = 8;
        sv[47] = 1;
        sv[48] = 2;             // two data fields
        sv[49] = 2;             // signature application
        sv[50] = 2;             // reactivation fatal
        return sv;
    }

    static byte[] staticVector7() {
        return staticVector7(MASTER_KEY);
    }

    /** The 8-byte vector made from the 10-character serial number (DigipassActivator.computeKey). */
    static byte[] serialVector(String serial) {
        byte[] s = serial.getBytes();
        // s[8] is used twice, once in the last sum and once on its own. Sums wrap modulo 256, so
        // '1' + '2' = 0x31 + 0x32 = 0x63. Serials shorter than 10 bytes throw.
        return new byte[]{s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
    }

    /** The activation code hiding the OTP key under the master key. */
    static String activationCode(byte[] otpKey) {
        // Changing PREFIX or SUFFIX changes the serial vector and therefore the code.
        return hex(UtilitiesSDK.encrypt((byte) 2, (byte) 2, MASTER_KEY, serialVector(PREFIX + SUFFIX), otpKey).getOutputData());
    }

    /** An XFAD: header, serial suffix (interleaved for version 7) and activation code, protected by the key from nonce + activation password. */
    static String xfad(String activationPassword, String nonce) {
        byte[] key = new byte[16];
        // The nonce comes before the password in the hashed text, and only the first 16 bytes of
        // the hash are kept as the key.
        System.arraycopy(UtilitiesSDK.hash((byte) 2, (nonce + activationPassword).getBytes()).getOutputData(), 0, key, 0, 16);
        // This static vector carries the master key encrypted under that key, not MASTER_KEY
        // itself.
        byte[] sv = staticVector7(UtilitiesSDK.encrypt((byte) 2, (byte) 1, key, null, MASTER_KEY).getOutputData());
        byte[] code = UtilitiesSDK.hexaToBytes(activationCode(OTP_KEY));
        StringBuilder serial = new StringBuilder();
        // Each digit is prefixed with '0', so "1234567" becomes "01020304050607".
        for (char c : SUFFIX.toCharArray())
            serial.append('0').append(c);
        return hex(sv) + serial + hex(UtilitiesSDK.encrypt((byte) 2, (byte) 1, key, null, code).getOutputData());
    }

    /** An XERC setting the event counter of application 1: its length digit, then the counter in 32 encrypted bytes and a check character. */
    static String xerc(String activationPassword, String nonce, int counter) {
        byte[] key = new byte[16];
        System.arraycopy(UtilitiesSDK.hash((byte) 2, (nonce + activationPassword).getBytes()).getOutputData(), 0, key, 0, 16);
        byte[] clear = new byte[32];
        putInt(clear, 0, counter);
        // The counter fills the first 4 bytes big-endian and the other 28 stay zero. "8" and "0"
        // wrap the hex text.
        return "8" + hex(UtilitiesSDK.encrypt((byte) 2, (byte) 2, key, null, clear).getOutputData()) + "0";
    }

    /** An application block of the version 8 static vector. */
    static byte[] application(int index, int flags, int codeword, int algorithmFlags, int fields, int maxLength, String name) {
        // Each block is 44 bytes, the stride staticVector8 uses.
        byte[] app = new byte[44];
        app[0] = (byte) index;
        app[1] = (byte) flags;
        app[3] = 8;             // response length, decimal
        app[5] = (byte) fields;
        putInt(app, 6, codeword);
        app[10] = (byte) algorithmFlags;
        // fields must stay at or below 8, or 14 + i runs into the max lengths at 22. The name
        // fills 30..43, so at most 14 bytes.
        for (int i = 0; i < fields; i++) {
            app[14 + i] = 1;
            app[22 + i] = (byte) maxLength;
        }
        System.arraycopy(name.getBytes(), 0, app, 30, name.length());
        return app;
    }

    /** A version 8 static vector with the given option flags (byte 24) and applications, the last one the crypto application. */
    static byte[] staticVector8(int flags2, byte[] protectedKey, byte[]... apps) {
        // The header is 54 bytes plus 44 per application, so three applications give 186 bytes.
        byte[] sv = new byte[54 + 44 * apps.length];
        sv[1] = 8;
        // Bytes 2..3 hold the length after the first 4 bytes, big-endian. For 186 that is 182, or
        // 0x00B6.
        sv[2] = (byte) ((sv.length - 4) >> 8);
        sv[3] = (byte) (sv.length - 4);
        System.arraycopy(PREFIX.getBytes(), 0, sv, 4, 3);
        System.arraycopy(MASTER_KEY, 0, sv, 7, 16);
        sv[23] = 0x01 | 0x20;   // hexadecimal, weak password control
        sv[24] = (byte) flags2;
        sv[25] = 2;
        sv[26] = 4;
        sv[27] = 16;
        sv[28] = 3;
        sv[29] = 2;
        sv[31] = 1;
        sv[33] = 20;            // device id bits
        // protectedKey needs at least 16 bytes.
        System.arraycopy(protectedKey, 0, sv, 37, 16);
        // Stores the count minus one, so at least one application is required.
        sv[53] = (byte) (apps.length - 1);
        for (int i = 0; i < apps.length; i++)
            System.arraycopy(apps[i], 0, sv, 54 + 44 * i, 44);
        return sv;
    }

    /** A version 8 token allowing token derivation, with one challenge application. */
    static byte[] staticVector8() {
        return staticVector8(0x01, new byte[16],
                application(1, 0x41, CODEWORD_CHALLENGE, 0x02, 1, 16, "CHALLENGE"),
                application(100, 0x41, CODEWORD_CHALLENGE, 0x02, 1, 16, "CRYPTO"));
    }
}
