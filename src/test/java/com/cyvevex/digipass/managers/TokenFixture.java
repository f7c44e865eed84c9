package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.VDS_Constant;
import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Test data for the DP4Java token: a static vector in VDS_Constant's layout, activation codes, storage. */
final class TokenFixture {

    static final String SNP = "987";
    static final String SNS = "1234567";
    static final String PIN = "3185";
    /** DIGIPASS key the activation code carries (odd DES parity, as deriveActivationKey requires). */
    static final byte[] DP_KEY = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
    /** Custom basic hex FAD with SNS: 0x90 | SNs_IN_FAD. */
    static final byte FAD_TYPE = (byte) 0xD0;

    private TokenFixture() {
    }

    /** App 1: event OTP (COUNT_INCR), 8 decimal digits. App 2: challenge/signature (CHAL1_USED), 8 digits. */
    static byte[] sv() {
        byte[] sv = new byte[VDS_Constant.LNG_BYTE_SV];
        sv[0] = 0x38;
        // Copies exactly three bytes, the length of SNP.
        System.arraycopy(SNP.getBytes(), 0, sv, VDS_Constant.SV_IDX_SNP, 3);
        for (int i = 0; i < 16; i++) {
            // i = 0..7 gives 0x01, 0x12 ... 0x78, and i = 8..15 adds 0x37, giving 0x38 ... 0xAF,
            // so the two 8-byte halves differ.
            sv[VDS_Constant.SV_IDX_SERIAL_CODE + i] = (byte) (0x11 * (i % 8) + 0x37 * (i / 8) + 1);
        }
        sv[VDS_Constant.SV_IDX_FAD_LENGTH] = 0x1B;
        sv[VDS_Constant.SV_IDX_FAD_TYPE] = FAD_TYPE;
        sv[VDS_Constant.SV_IDX_PIN_CHK_LVL] = VDS_Constant.SEC_LVL_HASH;
        sv[VDS_Constant.SV_IDX_PIN_MIN_LNG] = VDS_Constant.MIN_PIN_LNG;
        sv[VDS_Constant.SV_IDX_PIN_CHNG] = VDS_Constant.WEAK_PIN_CONTROL_ON;
        sv[VDS_Constant.SV_IDX_PIN_FATAL] = 3;
        sv[VDS_Constant.SV_IDX_PIN_WAIT] = VDS_Constant.DISABLED;
        sv[VDS_Constant.SV_IDX_ITERATION_NB] = 1;
        sv[VDS_Constant.SV_IDX_APP_PENALTY] = VDS_Constant.APP_PENALTY_RESET;
        codeword(sv, VDS_Constant.SV_IDX_APPi_CODEWORD, VDS_Constant.COUNT_INCR);
        sv[VDS_Constant.SV_IDX_APPi_LNG] = 8;
        sv[VDS_Constant.SV_IDX_APPi_ENABLED] = VDS_Constant.VDS_TRUE;
        sv[VDS_Constant.SV_IDX_APP1_TYPE] = VDS_Constant.HEX; // 0: decimal output
        codeword(sv, VDS_Constant.SV_IDX_APPi_CODEWORD + VDS_Constant.SV_SHIFT, VDS_Constant.CHAL1_USED);
        sv[VDS_Constant.SV_IDX_APPi_LNG + VDS_Constant.SV_SHIFT] = 8;
        sv[VDS_Constant.SV_IDX_APPi_ENABLED + VDS_Constant.SV_SHIFT] = VDS_Constant.VDS_TRUE;
        sv[VDS_Constant.SV_IDX_DF_NB] = 1;
        sv[VDS_Constant.SV_IDX_REACTIVATION_FATAL] = 3;
        return sv;
    }

    /**
     * Writes the low 32 bits of cw big-endian: 0x12345678 becomes 12 34 56 78.
     */
    private static void codeword(byte[] sv, int at, long cw) {
        for (int i = 0; i < 4; i++) {
            sv[at + i] = (byte) (cw >> (24 - 8 * i));
        }
    }

    /** 3DES-CBC encryption of {@code key} under sv[5..20] with the serial IV: the inverse of deriveActivationKey. */
    static byte[] cipheredKey(byte[] sv, byte[] key) {
        byte[] s = (SNP + SNS).getBytes();
        // This must build the same IV as the key derivation, or the activation code decrypts to a
        // wrong key. For "9871234567" it gives '9','8','7',0x63,0x67,0x6B,'6','7'; s[8] is used
        // twice.
        byte[] iv = {s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
        // The end index is exclusive, so this takes the 16 bytes sv[5]..sv[20] as the key.
        return VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, Arrays.copyOfRange(sv, 5, 21), key, iv);
    }

    static String acode(byte[] sv) {
        return VDS_Utils.from8BytesToDEC2(cipheredKey(sv, DP_KEY));
    }

    /** An ERC in hex: {@code data} followed by its check character. */
    static String erc(String data) {
        DP4Java dp = new DP4Java();
        // Tries all 16 hex check characters and returns the first one the ERC check accepts. If
        // none passes, it throws.
        for (char c : "0123456789ABCDEF".toCharArray()) {
            if (dp.isERCValid(data + c)) {
                return data + c;
            }
        }
        throw new AssertionError();
    }

    /** The DEC2 form of a hex ERC: leading hex digits as a decimal, then 10 decimal digits per 8 hex digits. */
    static String dec2(String hex) {
        // Only the last eight hex digits become a zero-padded group. 0xFFFFFFFF is 4294967295,
        // which fits in ten digits. For "12ABCDEF01" the result is "18" + "2882400001". Eight or
        // fewer hex digits leave an empty head and throw.
        int cut = hex.length() - 8;
        return Long.parseLong(hex.substring(0, cut), 16) + String.format("%010d", Long.parseLong(hex.substring(cut), 16));
    }

    static Hashtable svInput(String acode1, String pin) {
        // These keys are the ones runActivate reads. activationErrors removes "sv" from this table
        // to get -2034.
        Hashtable in = new Hashtable();
        in.put("sv", sv());
        in.put("sns", SNS);
        in.put("acode1", acode1);
        in.put("PIN", pin);
        return in;
    }

    /** A manager on {@code storage} with a blank DV, activated from the static vector with PIN. */
    static VDS_ApplicationManager activated(MemoryStorage storage) {
        VDS_ApplicationManager mgr = new VDS_ApplicationManager(storage);
        // Activation needs a DV; without setDV, runActivate returns -35.
        mgr.setDV(new byte[56]);
        int rc = mgr.runActivate(svInput(acode(sv()), PIN)).getErrorCode();
        if (rc != 0) {
            throw new AssertionError("activation failed: " + rc);
        }
        return mgr;
    }

    /** Event OTP for the 32-bit event value at dv[34..37]: DES of it under DP_KEY, decimalized, digit 1 = value % 10. */
    static String expectedOtp(int event) throws Exception {
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DP_KEY, "DES"));
        // The plaintext block is the event value big-endian, followed by four zero bytes.
        byte[] out = des.doFinal(new byte[] {(byte) (event >> 24), (byte) (event >> 16), (byte) (event >> 8), (byte) event, 0, 0, 0, 0});
        StringBuilder digits = new StringBuilder();
        for (byte b : out) {
            int v = b & 0xFF;
            // After both steps every nibble is 0..9. For example, 0xFC becomes 0x5C and then 0x52,
            // giving "52".
            if (v >= 0xA0) v -= 0xA0;
            if ((v & 0x0F) >= 0x0A) v -= 10;
            digits.append(v >> 4).append(v & 0x0F);
        }
        // Digit 1 always shows the last decimal digit of the event value, so event 12 puts '2'
        // there.
        digits.setCharAt(1, (char) ('0' + event % 10));
        return digits.substring(0, 8);
    }

    /** In-memory storage: setBytes changes the working copy, write() commits it, update() reloads the commit. */
    static final class MemoryStorage implements IVDS_Storage {
        /**
         * Tests build a second storage over this same map to see only what write() committed.
         */
        final Map<String, Object> committed;
        private Map<String, Object> work = new HashMap<>();
        int failWith;

        MemoryStorage() {
            this(new HashMap<>());
        }

        /** A second storage instance over the same committed data. */
        MemoryStorage(Map<String, Object> committed) {
            this.committed = committed;
        }

        /**
         * A non-zero failWith makes every method except close throw with that code.
         */
        private void check() throws VDS_StorageException {
            if (failWith != 0) {
                throw new VDS_StorageException(failWith);
            }
        }

        /**
         * byte arrays are cloned in and out so callers cannot change stored bytes. Other values
         * are stored as they are.
         */
        private static Object copy(Object o) {
            return o instanceof byte[] ? ((byte[]) o).clone() : o;
        }

        public void write() throws VDS_StorageException {
            check();
            // Clearing first means keys missing from the working copy also vanish from the commit.
            committed.clear();
            work.forEach((k, v) -> committed.put(k, copy(v)));
        }

        public void update() throws VDS_StorageException {
            check();
            // This replaces the working map, so changes made since the last write() are dropped.
            work = new HashMap<>();
            committed.forEach((k, v) -> work.put(k, copy(v)));
        }

        public String getString(String sID) throws VDS_StorageException {
            check();
            return (String) work.get(sID);
        }

        public byte[] getBytes(String sID) throws VDS_StorageException {
            check();
            return (byte[]) copy(work.get(sID));
        }

        public void setString(String sID, String sVal) throws VDS_StorageException {
            check();
            work.put(sID, sVal);
        }

        /**
         * The caller's array is kept, so later edits to it show in the working copy until write()
         * clones it.
         */
        public void setBytes(String sID, byte[] bVal) throws VDS_StorageException {
            check();
            work.put(sID, bVal);
        }

        public void close() {
        }
    }
}
