/*
 * Drives VDS_ApplicationManager end to end over TokenFixture's in-memory storage. It covers
 * activation from a static vector or an XFAD, event and challenge OTPs, data-field signatures, PIN
 * checks, PIN changes and lockout, token information, error text and storage failures. Most tests
 * start from TokenFixture.activated, which returns an activated manager whose PIN is PIN. OTPs are
 * compared with TokenFixture.expectedOtp for a given event value. A reload builds a second manager
 * over the same committed map, so a value seen after a reload shows that the first manager wrote
 * it to storage.
 */
package com.cyvevex.digipass.managers;

import static com.cyvevex.digipass.managers.TokenFixture.PIN;
import static com.cyvevex.digipass.managers.TokenFixture.activated;
import static com.cyvevex.digipass.managers.TokenFixture.expectedOtp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.VDS_Constant;
import com.cyvevex.digipass.managers.TokenFixture.MemoryStorage;
import com.cyvevex.digipass.util.VDS_Utils;
import com.cyvevex.digipass.util.VDS_UtilsPublic;

import java.util.Hashtable;

import org.junit.Test;

public class VDS_ApplicationManagerTest {

    /**
     * Runs application 1 in response-only mode and fails the test unless the error code is 0. Each
     * call moves the event value on by one, so on a new activation the first call matches
     * expectedOtp(1) and the second matches expectedOtp(2).
     */
    private static String otp(VDS_ApplicationManager mgr, String pin) {
        VDS_ApplicationError r = mgr.runAppli1(pin, 0);
        assertEquals(0, r.getErrorCode());
        return r.getOutput().getDpResponse();
    }

    /**
     * Builds a one-field data block: a field count of 1, the field's length, then the bytes of its
     * characters. For example, field("1234") gives {1, 4, '1', '2', '3', '4'}. signsDataFields
     * writes the two-field form by hand, with a length byte before each field.
     */
    private static byte[] field(String s) {
        byte[] df = new byte[2 + s.length()];
        df[0] = 1;
        df[1] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, df, 2, s.length());
        return df;
    }

    @Test
    public void activatesFromStaticVectorAndSurvivesReload() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        VDS_ApplicationManager mgr = activated(storage);
        assertTrue(mgr.isActivated());
        assertEquals("9871234567", mgr.getDPSerialNumber());
        assertEquals(expectedOtp(1), otp(mgr, PIN));

        // The reloaded manager sees only what write() committed. Getting expectedOtp(2) there
        // shows that the event value used by the first OTP was saved.
        VDS_ApplicationManager reloaded = new VDS_ApplicationManager(new MemoryStorage(storage.committed));
        assertTrue(reloaded.isActivated());
        assertEquals(expectedOtp(2), otp(reloaded, PIN));
    }

    @Test
    public void activatesFromXfadWithErc() throws Exception {
        byte[] sv = TokenFixture.sv();
        Hashtable in = new Hashtable();
        // The XFAD is the static vector in hex, then seven bytes, then the ciphered DP_KEY, so the
        // table needs no sns or acode1 entry.
        in.put("xfad", VDS_Utils.BytesToHexString(sv) + "01020304050607" + VDS_Utils.BytesToHexString(TokenFixture.cipheredKey(sv, TokenFixture.DP_KEY)));
        in.put("PIN", PIN);
        in.put("erc_dec2", TokenFixture.dec2(TokenFixture.erc("800000005"))); // one 8-digit group: event value 5 of application 1
        VDS_ApplicationManager mgr = new VDS_ApplicationManager(new MemoryStorage());
        mgr.setDV(new byte[56]);

        assertEquals(0, mgr.runActivate(in).getErrorCode());
        // runActivate writes the serial suffix it read from the XFAD back into the caller's input
        // table.
        assertEquals("1234567", in.get("sns"));
        // The ERC restored event value 5, so the first OTP after activation is the one for 6.
        assertEquals(expectedOtp(6), otp(mgr, PIN));
    }

    @Test
    public void activationErrors() {
        String acode = TokenFixture.acode(TokenFixture.sv());
        // wrong keeps the first 19 characters of the activation code and swaps only the last one
        // between 0 and 1, so it is one digit away from the valid code.
        String wrong = acode.substring(0, 19) + (acode.charAt(19) == '0' ? '1' : '0');
        VDS_ApplicationManager mgr = new VDS_ApplicationManager(new MemoryStorage());
        // Before setDV has given the manager a dynamic vector, activation stops at -35.
        assertEquals(-35, mgr.runActivate(TokenFixture.svInput(acode, PIN)).getErrorCode());
        mgr.setDV(new byte[56]);

        // -2001 is the invalid activation password error (see errorText), and the token stays
        // unactivated.
        assertEquals(-2001, mgr.runActivate(TokenFixture.svInput(wrong, PIN)).getErrorCode());
        assertFalse(mgr.isActivated());
        // A code one character short gets -2037, a different result from a code of full length
        // with a wrong value.
        assertEquals(-2037, mgr.runActivate(TokenFixture.svInput(acode.substring(1), PIN)).getErrorCode());
        // -102 is the weak-PIN result that weakPINControlEx also gives for 1234.
        assertEquals(-102, mgr.runActivate(TokenFixture.svInput(acode, "1234")).getErrorCode());
        // A three-digit PIN is refused with -114 rather than -102.
        assertEquals(-114, mgr.runActivate(TokenFixture.svInput(acode, "159")).getErrorCode());
        Hashtable noSv = TokenFixture.svInput(acode, PIN);
        noSv.remove("sv");
        // With the sv entry removed there is no static vector to activate from, and the result is
        // -2034.
        assertEquals(-2034, mgr.runActivate(noSv).getErrorCode());
        Hashtable badErc = TokenFixture.svInput(acode, PIN);
        String erc = TokenFixture.erc("800000005");
        // The ERC's last character is swapped between 0 and 1, so its check character no longer
        // matches and activation returns -2009.
        badErc.put("erc_dec2", TokenFixture.dec2(erc.substring(0, 9) + (erc.charAt(9) == '0' ? '1' : '0')));
        assertEquals(-2009, mgr.runActivate(badErc).getErrorCode());
        Hashtable badFad = new Hashtable();
        badFad.put("xfad", "0123");
        // A four-character XFAD is rejected with -20.
        assertEquals(-20, mgr.runActivate(badFad).getErrorCode());

        // reactivation of an activated token with a wrong code uses up the tries of sv[50]
        VDS_ApplicationManager active = activated(new MemoryStorage());
        // On a token that is already activated, a wrong code is counted. The fixture's
        // reactivation limit of 3 leaves 2 tries, and because the vector's penalty is
        // APP_PENALTY_RESET the token stays activated.
        VDS_ApplicationError r = active.runActivate(TokenFixture.svInput(wrong, PIN));
        assertEquals(-2007, r.getErrorCode());
        assertEquals(2, r.getAttemptsLeft());
        assertTrue(active.isActivated());
        // a reactivation refused for its weak PIN leaves the token's serial number as it was
        Hashtable weak = TokenFixture.svInput(acode, "1234");
        weak.put("sns", "7654321");
        // The weak PIN is refused and the new suffix 7654321 is not applied, so the old PIN still
        // validates and the serial number is unchanged.
        assertEquals(-102, active.runActivate(weak).getErrorCode());
        assertEquals(0, active.validatePIN(PIN).getErrorCode());
        assertEquals("9871234567", active.getDPSerialNumber());
        // once they are used up, a wrong code leaves a token whose penalty is not a reset unactivated
        Hashtable invalid = TokenFixture.svInput(wrong, PIN);
        ((byte[]) invalid.get("sv"))[VDS_Constant.SV_IDX_APP_PENALTY] = VDS_Constant.APP_PENALTY_GEN_INVALID;
        // The count carries on from the earlier wrong try on this manager: 1 left, then 0. The
        // next wrong code returns -2007 and, because this vector's penalty is
        // APP_PENALTY_GEN_INVALID, leaves the token unactivated.
        for (int left = 1; left >= 0; left--) {
            assertEquals(left, active.runActivate(invalid).getAttemptsLeft());
        }
        assertEquals(-2007, active.runActivate(invalid).getErrorCode());
        assertFalse(active.isActivated());
    }

    @Test
    public void otpResponseOnlyAndFromChallenge() throws Exception {
        VDS_ApplicationManager mgr = activated(new MemoryStorage());
        assertEquals(expectedOtp(1), otp(mgr, PIN));
        assertEquals(expectedOtp(2), otp(mgr, PIN));
        // runDPInfo without a PIN reports app1_counter as the decimal string of the event value
        // after the two OTPs.
        assertEquals("2", mgr.runDPInfo().getOutput().getInfo().get("app1_counter"));

        // With a data field, application 1 answers a challenge. Asking the same challenge twice
        // gives the same 8 digits, a changed challenge gives other digits, and a non-decimal
        // character gets -108.
        String r1 = mgr.runAppli1(PIN, field("1234"), 0).getOutput().getDpResponse();
        assertTrue(r1.matches("\\d{8}"));
        assertEquals(r1, mgr.runAppli1(PIN, field("1234"), 0).getOutput().getDpResponse());
        assertNotEquals(r1, mgr.runAppli1(PIN, field("1235"), 0).getOutput().getDpResponse());
        assertEquals(-108, mgr.runAppli1(PIN, field("12G4"), 0).getErrorCode());
    }

    @Test
    public void signsDataFields() {
        VDS_ApplicationManager mgr = activated(new MemoryStorage());
        // The block {1, 8, ...} is one eight-character field. Changing its last character changes
        // the signature, and splitting the same characters into two four-character fields gives a
        // different signature again.
        String sig = mgr.runAppli2(PIN, new byte[] {1, 8, '1', '2', '3', '4', '5', '6', '7', '8'}, 0).getOutput().getDpResponse();
        assertTrue(sig.matches("\\d{8}"));
        assertNotEquals(sig, mgr.runAppli2(PIN, new byte[] {1, 8, '1', '2', '3', '4', '5', '6', '7', '9'}, 0).getOutput().getDpResponse());
        String two = mgr.runAppli2(PIN, new byte[] {2, 4, '1', '2', '3', '4', 4, '5', '6', '7', '8'}, 0).getOutput().getDpResponse();
        assertNotEquals(sig, two);
        // A 17-character field gets -109.
        assertEquals(-109, mgr.runAppli2(PIN, field("12345678901234567"), 0).getErrorCode());
        // 7351 is not this token's PIN, so the call gets -101.
        assertEquals(-101, mgr.runAppli2("7351", field("12"), 0).getErrorCode());
    }

    @Test
    public void checksAndChangesPin() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        VDS_ApplicationManager mgr = activated(storage);
        VDS_ApplicationError r = mgr.validatePIN("0000");
        // With the fixture's PIN_FATAL of 3, one wrong PIN leaves 2 attempts, and the right PIN
        // then succeeds.
        assertEquals(-101, r.getErrorCode());
        assertEquals(2, r.getAttemptsLeft());
        assertEquals(0, mgr.validatePIN(PIN).getErrorCode());

        // Before the real change to 7351, a weak new PIN and the unchanged PIN are both refused
        // with -102, and a wrong current PIN is refused with -101.
        assertEquals(-102, mgr.runChangePIN(PIN, "1234").getErrorCode());
        assertEquals(-102, mgr.runChangePIN(PIN, PIN).getErrorCode());
        assertEquals(-101, mgr.runChangePIN("7351", "2580").getErrorCode());
        assertEquals(0, mgr.runChangePIN(PIN, "7351").getErrorCode());
        // Once the PIN is changed, the old PIN counts as a wrong PIN.
        assertEquals(-101, mgr.validatePIN(PIN).getErrorCode());
        assertEquals(expectedOtp(1), otp(mgr, "7351")); // the DIGIPASS key moved to the new PIN's key

        VDS_ApplicationManager reloaded = new VDS_ApplicationManager(new MemoryStorage(storage.committed));
        // The change is committed: a reload opens the key with 7351 and continues the event value
        // at 2.
        assertEquals(expectedOtp(2), otp(reloaded, "7351"));
    }

    @Test
    public void locksAfterTooManyWrongPins() {
        MemoryStorage storage = new MemoryStorage();
        VDS_ApplicationManager mgr = activated(storage);
        // Three wrong PINs count down 2, 1, 0. The fourth returns -105 and deactivates the token,
        // after which even the right PIN gets -105.
        for (int left = 2; left >= 0; left--) {
            VDS_ApplicationError r = mgr.validatePIN("0000");
            assertEquals(-101, r.getErrorCode());
            assertEquals(left, r.getAttemptsLeft());
        }
        assertEquals(-105, mgr.validatePIN("0000").getErrorCode());
        assertFalse(mgr.isActivated());
        assertEquals(-105, mgr.runAppli1(PIN, 0).getErrorCode());
        // The lock is committed, so a new manager over the same committed data is locked as well.
        assertEquals(-105, new VDS_ApplicationManager(new MemoryStorage(storage.committed)).validatePIN(PIN).getErrorCode());
    }

    @Test
    public void pinManagerRules() throws Exception {
        // weakPINControlEx takes the current PIN and a candidate. With no current PIN, 1234, 8901
        // and the empty string are weak (-102), while 7351 against PIN passes.
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, "1234"));
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, "8901"));
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, ""));
        assertEquals(0, VDS_PINManager.weakPINControlEx(PIN, "7351"));

        MemoryStorage storage = new MemoryStorage();
        activated(storage);
        // The PIN manager is built from the dynamic vector that activation stored under the key
        // "dv".
        VDS_PINManager pm = new VDS_PINManager(new DP4Java(), PIN, TokenFixture.sv(), storage.getBytes("dv"));
        assertEquals(0, pm.setNewPIN(PIN, "7351", new byte[16]));
        assertEquals("7351", pm.getPIN());
        assertEquals(0, pm.validPIN(new byte[16]).getErrorCode());
    }

    @Test
    public void readsTokenInformation() {
        VDS_ApplicationManager mgr = activated(new MemoryStorage());
        mgr.runAppli1(PIN, 0);
        // After one OTP, runDPInfo(PIN) reports the serial as prefix plus suffix, DP4Java.VERSION,
        // an event value of 1, and fixed strings for the two codewords. A wrong PIN gets -101.
        Hashtable info = mgr.runDPInfo(PIN).getOutput().getInfo();
        assertEquals("9871234567", info.get("serial"));
        assertEquals(DP4Java.VERSION, info.get("version"));
        assertEquals("1", info.get("app1_counter"));
        assertEquals("2000", info.get("codeword1"));
        assertEquals("20000", info.get("codeword2"));
        assertEquals(-101, mgr.runDPInfo("0000").getErrorCode());
    }

    @Test
    public void errorText() {
        VDS_ApplicationManager mgr = new VDS_ApplicationManager(new MemoryStorage());
        assertEquals("[ERROR] Activation Fails : Invalid Activation Password.", mgr.getErrorMessage(-2001));
        assertEquals("[ERROR] Wrong PIN.", mgr.getErrorMessage(-101));
        // A code that has no text of its own maps to the generic unknown-return-code message.
        assertEquals("[ERROR] Unknown Return Code.", mgr.getErrorMessage(12345));
    }

    @Test
    public void timeShiftFromServerTime() {
        // getCSTimeShiftFromServerTime returns client time minus server time in seconds. A server
        // an hour behind gives about 3600, and a server 60 s ahead gives about -60. The 2-second
        // margins allow for the clock moving during the test, and text that is not a number gives
        // 0.
        long now = System.currentTimeMillis() / 1000;
        long shift = VDS_UtilsPublic.getCSTimeShiftFromServerTime(now - 3600);
        assertTrue(shift >= 3600 && shift <= 3602);
        shift = VDS_UtilsPublic.getCSTimeShiftFromServerTime(Long.toString(now + 60));
        assertTrue(shift >= -60 && shift <= -58);
        assertEquals(0, VDS_UtilsPublic.getCSTimeShiftFromServerTime("not a time"));
    }

    @Test
    public void storageFailures() {
        MemoryStorage storage = new MemoryStorage();
        VDS_ApplicationManager mgr = activated(storage);
        // Every storage call now throws VDS_StorageException(-900). validatePIN passes that code
        // back as its error, while constructing a manager over the failing storage throws
        // IllegalStateException.
        storage.failWith = -900;
        assertEquals(-900, mgr.validatePIN(PIN).getErrorCode());
        try {
            new VDS_ApplicationManager(storage);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
