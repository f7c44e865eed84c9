/*
 * Exercises the DigipassSDK static API using DigipassVectors' static vectors, activation codes and
 * keys. It covers offline and online activation, OTP, challenge and signature generation, password
 * and key handling, crypto helpers, enabling applications, derivation codes, properties and
 * return-code text. Calls take a static vector and a dynamic vector and hand back a dynamic vector
 * in their response. Event counters, password tries and lock status move forward only when a test
 * passes the returned vector on, and reusing an older vector replays its older state. Time-based
 * checks use midStep so that repeated calls stay inside one 1024-second step.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.DigipassVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;

import java.security.MessageDigest;

import org.junit.Test;

public class DigipassSDKTest {

    /**
     * A version-7 static vector with two applications (see properties), shared by most tests;
     * activate() produces its dynamic vectors.
     */
    private static final byte[] SV = staticVector7();

    /**
     * A first offline activation: no dynamic vector is passed and PASSWORD protects the key. The
     * test fails unless the return code is 0.
     */
    private static byte[] activate() {
        ActivationResponse response = DigipassSDK.activateOffline(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, null);
        assertEquals(0, response.getReturnCode());
        return response.getDynamicVector();
    }

    /**
     * Generates an OTP from application 1 at the given time shift and fails the test on a non-zero
     * return code.
     */
    private static String otp(byte[] dv, String password, long shift) {
        GenerationResponse response = DigipassSDK.generateResponseOnly(SV, dv, password, shift, 1, null);
        assertEquals(0, response.getReturnCode());
        return response.getResponse();
    }

    /** A time shift that puts the time in the middle of a 1024-second step. */
    private static long midStep() {
        // Adds 512 minus the seconds already gone in the current step, so now plus the shift lands
        // on second 512 of the step. For example, at now mod 1024 = 100 the shift is 412. Calls
        // made a few seconds later stay in the same step, and shift + 1024 falls in the next one.
        return 512 - (System.currentTimeMillis() / 1000) % 1024;
    }

    @Test
    public void offlineActivation() {
        ActivationResponse response = DigipassSDK.activateOffline(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, null);
        assertEquals(0, response.getReturnCode());
        // Status is 1 after activation, against 0 for an unactivated XFAD and 2 for a locked token
        // elsewhere in this class. The static vector comes back unchanged.
        assertEquals(1, response.getStatus());
        assertArrayEquals(SV, response.getStaticVector());
        DigipassPropertiesResponse properties = DigipassSDK.getDigipassProperties(SV, response.getDynamicVector());
        assertEquals(PREFIX + SUFFIX, properties.getSerialNumber());
        assertTrue(properties.isPasswordProtected());
        // The reactivation fatal counter of 2 matches offlineActivationErrors, where two wrong
        // reactivation codes are allowed before the token locks.
        assertEquals(2, properties.getReactivationFatalCounter());

        // the key form takes the same path: the same activation code gives the same OTP key
        ActivationResponse withKey = DigipassSDK.activateOfflineWithKey(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, KEY, null);
        assertEquals(0, withKey.getReturnCode());
        long shift = midStep();
        // Both dynamic vectors are fresh, so at the same shift the password form and the key form
        // must give the same OTP.
        assertEquals(otp(response.getDynamicVector(), PASSWORD, shift),
                DigipassSDK.generateResponseOnlyWithKey(SV, withKey.getDynamicVector(), KEY, shift, 1, null).getResponse());
        // The fingerprint form is only checked for a return code of 0.
        assertEquals(0, DigipassSDK.activateOfflineWithFingerprint(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, "fp", null).getReturnCode());

        // the DP+ form keeps its key for the DP+ applications: another activation code, another response
        byte[] dpPlus = staticVector8(0, new byte[16],
                application(1, 0x43, CODEWORD_CHALLENGE, 0x02, 1, 16, "DPPLUS"),
                application(100, 0x41, CODEWORD_CHALLENGE, 0x02, 1, 16, "CRYPTO"));
        byte[] dv1 = DigipassSDK.activateOfflineDPPlusWithKey(hex(dpPlus), SUFFIX, activationCode(OTP_KEY), null, null, KEY, null).getDynamicVector();
        byte[] dv2 = DigipassSDK.activateOfflineDPPlusWithKey(hex(dpPlus), SUFFIX, activationCode(bytes(0x5A, 8)), null, null, KEY, null).getDynamicVector();
        // Both vectors run application 1 with the same challenge, KEY and shift 0, so only the
        // activation code can cause the difference.
        assertNotEquals(DigipassSDK.generateResponseFromChallengeWithKey(dpPlus, dv1, "12345678", KEY, 0, 1, null).getResponse(),
                DigipassSDK.generateResponseFromChallengeWithKey(dpPlus, dv2, "12345678", KEY, 0, 1, null).getResponse());
    }

    @Test
    public void offlineActivationErrors() {
        String code = activationCode(OTP_KEY);
        // Dropping the first two hex characters shortens the vector by a byte (-4002), and
        // replacing 0 with X makes it non-hex (-4003). A three-character suffix gets -4010, and an
        // extra digit on the code gets -4012.
        assertEquals(-4002, DigipassSDK.activateOffline(hex(SV).substring(2), SUFFIX, code, null, null, PASSWORD, null).getReturnCode());
        assertEquals(-4003, DigipassSDK.activateOffline(hex(SV).replace('0', 'X'), SUFFIX, code, null, null, PASSWORD, null).getReturnCode());
        assertEquals(-4010, DigipassSDK.activateOffline(hex(SV), "123", code, null, null, PASSWORD, null).getReturnCode());
        assertEquals(-4012, DigipassSDK.activateOffline(hex(SV), SUFFIX, code + "0", null, null, PASSWORD, null).getReturnCode());
        // A weak password is refused at activation with -4028, the same code that changePassword
        // gives.
        assertEquals(-4028, DigipassSDK.activateOffline(hex(SV), SUFFIX, code, null, null, "1234", null).getReturnCode());
        // The key form given an 8-byte key array returns -4008.
        assertEquals(-4008, DigipassSDK.activateOfflineWithKey(hex(SV), SUFFIX, code, null, null, new byte[8], null).getReturnCode());

        // a wrong code (no DES parity) on a first activation
        String wrong = activationCode(new byte[]{1, 2, 3, 4, 5, 6, 7, 9});
        assertEquals(-4023, DigipassSDK.activateOffline(hex(SV), SUFFIX, wrong, null, null, PASSWORD, null).getReturnCode());

        // reactivation: each wrong code uses one attempt, then the token locks
        byte[] dv = activate();
        // Passing the activated vector makes this a reactivation. Each response's vector is fed
        // into the next call, so the tries carry on: 1 left, 0 left, then -4024 with status 2.
        ActivationResponse response = DigipassSDK.activateOffline(hex(SV), SUFFIX, wrong, null, null, PASSWORD, dv);
        assertEquals(-4023, response.getReturnCode());
        assertEquals(1, response.getAttemptLeft());
        response = DigipassSDK.activateOffline(hex(SV), SUFFIX, wrong, null, null, PASSWORD, response.getDynamicVector());
        assertEquals(-4023, response.getReturnCode());
        assertEquals(0, response.getAttemptLeft());
        response = DigipassSDK.activateOffline(hex(SV), SUFFIX, wrong, null, null, PASSWORD, response.getDynamicVector());
        assertEquals(-4024, response.getReturnCode());
        assertEquals(2, response.getStatus());
        // The locked vector generates no response; the call returns -4031.
        assertEquals(-4031, DigipassSDK.generateResponseOnly(SV, response.getDynamicVector(), PASSWORD, 0, 1, null).getReturnCode());
    }

    @Test
    public void onlineActivation() {
        // The XFAD is built from ACTPASS and 0011223344556677, and activateOnline receives the
        // same two values with no XERC.
        String xfad = xfad("ACTPASS", "0011223344556677");
        ActivationResponse response = DigipassSDK.activateOnline(xfad, null, "ACTPASS", "0011223344556677", PASSWORD, null);
        assertEquals(0, response.getReturnCode());
        // The serial is read from the static and dynamic vectors that online activation returns,
        // not from SV.
        assertEquals(PREFIX + SUFFIX, DigipassSDK.getDigipassProperties(response.getStaticVector(), response.getDynamicVector()).getSerialNumber());
        // the XFAD carries the same OTP key as the offline activation code
        long shift = midStep();
        assertEquals(otp(activate(), PASSWORD, shift),
                DigipassSDK.generateResponseOnly(response.getStaticVector(), response.getDynamicVector(), PASSWORD, shift, 1, null).getResponse());
        // the XERC carries the event counter
        byte[] withXerc = DigipassSDK.activateOnline(xfad, xerc("ACTPASS", "0011223344556677", 42), "ACTPASS", "0011223344556677", PASSWORD, null).getDynamicVector();
        // An XERC built with 42 sets application 1's event counter to 42 in the new dynamic
        // vector.
        assertEquals(42, DigipassSDK.getDigipassProperties(response.getStaticVector(), withXerc).getApplications()[0].getEventCounter());
        assertEquals(0, DigipassSDK.activateOnlineWithKey(xfad, null, "ACTPASS", "0011223344556677", KEY, null).getReturnCode());
        // A wrong activation password gets the same -4023 as a wrong offline code, and an XFAD cut
        // to 120 hex characters gets -4018.
        assertEquals(-4023, DigipassSDK.activateOnline(xfad, null, "WRONG", "0011223344556677", PASSWORD, null).getReturnCode());
        assertEquals(-4018, DigipassSDK.activateOnline(xfad.substring(0, 120), null, "ACTPASS", "0011223344556677", PASSWORD, null).getReturnCode());
    }

    @Test
    public void responseOnly() {
        byte[] dv = activate();
        long shift = midStep();
        // An OTP at the chosen shift from a freshly activated vector.
        GenerationResponse first = DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, shift, 1, null);
        assertEquals(0, first.getReturnCode());
        assertEquals(8, first.getResponse().length());
        // same state and time: same OTP
        assertEquals(first.getResponse(), otp(dv, PASSWORD, shift));
        // the event counter moves with each OTP and survives the dynamic vector
        assertEquals(1, DigipassSDK.getDigipassProperties(SV, first.getDynamicVector()).getApplications()[0].getEventCounter());
        String second = otp(first.getDynamicVector(), PASSWORD, shift);
        assertNotEquals(first.getResponse(), second);
        // The second digit carries the event counter modulo 10: 2 here, and 1 for any response
        // made from the original dv.
        assertEquals('2', second.charAt(1));
        // the next 1024-second time step changes the OTP and its time digit
        String nextStep = otp(dv, PASSWORD, shift + 1024);
        assertNotEquals(first.getResponse(), nextStep);
        assertEquals('1', nextStep.charAt(1));
        // The first digit follows the time step modulo 10, so one step later it is one higher and
        // wraps from 9 to 0: (9 + 1) % 10 = 0.
        assertEquals((first.getResponse().charAt(0) - '0' + 1) % 10, nextStep.charAt(0) - '0');

        // The ES form with the extra string "KEY" gives the same response as the plain form for
        // this vector.
        assertEquals(first.getResponse(), DigipassSDK.generateResponseOnlyES(SV, dv, PASSWORD, shift, 1, "KEY", null).getResponse());
        // Application 1 of SV takes no score, so the score form is refused with -4080.
        assertEquals(-4080, DigipassSDK.generateResponseOnlyWithScore(SV, dv, PASSWORD, shift, 1, null, (byte) 3).getReturnCode());
        // a score-capable application mixes the score into its response and into the third digit
        byte[] scored = staticVector7();
        // Sets the codeword at byte 31 of a fresh copy of the vector to CODEWORD_EVENT_TIME plus
        // bit 0x2000000. With that bit, application 1 accepts a score. The copy is then activated
        // with the same code and password.
        putInt(scored, 31, CODEWORD_EVENT_TIME | 0x2000000);
        byte[] scoredDv = DigipassSDK.activateOffline(hex(scored), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, null).getDynamicVector();
        String high = DigipassSDK.generateResponseOnlyWithScore(scored, scoredDv, PASSWORD, shift, 1, null, (byte) 4).getResponse();
        assertNotEquals(high, DigipassSDK.generateResponseOnlyWithScore(scored, scoredDv, PASSWORD, shift, 1, null, (byte) 1).getResponse());
        // The third digit is a check digit: the score plus every other digit, modulo 10. For
        // example, with score 4 and other digits summing to 33, the total is 37 and the third
        // digit is 7.
        int sum = 4;
        for (int i = 0; i < high.length(); i++)
            sum += i == 2 ? 0 : high.charAt(i) - '0';
        assertEquals(sum % 10, high.charAt(2) - '0');
        // SV has two applications, so application number 3 gets -4032.
        assertEquals(-4032, DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, 0, 3, null).getReturnCode());
    }

    @Test
    public void challengeResponse() {
        byte[] dv = activate();
        // Application 2 answers challenges. At a fixed shift of 0, the same challenge repeats its
        // response and a change of one digit alters it.
        GenerationResponse response = DigipassSDK.generateResponseFromChallenge(SV, dv, "12345678", PASSWORD, 0, 2, null);
        assertEquals(0, response.getReturnCode());
        assertEquals(response.getResponse(), DigipassSDK.generateResponseFromChallenge(SV, dv, "12345678", PASSWORD, 0, 2, null).getResponse());
        assertNotEquals(response.getResponse(), DigipassSDK.generateResponseFromChallenge(SV, dv, "12345679", PASSWORD, 0, 2, null).getResponse());
        // A 17-digit challenge gets -4035, and a non-decimal character gets -4044.
        assertEquals(-4035, DigipassSDK.generateResponseFromChallenge(SV, dv, "12345678901234567", PASSWORD, 0, 2, null).getReturnCode());
        assertEquals(-4044, DigipassSDK.generateResponseFromChallenge(SV, dv, "1234567G", PASSWORD, 0, 2, null).getReturnCode());
    }

    @Test
    public void signature() {
        byte[] dv = activate();
        String[] fields = {"1000", "20250101"};
        // Signs two data fields with application 2, which properties reports as having 2 data
        // fields. Changing one field changes the signature.
        GenerationResponse response = DigipassSDK.generateSignature(SV, dv, fields, PASSWORD, 0, 2, null);
        assertEquals(0, response.getReturnCode());
        assertEquals(response.getResponse(), DigipassSDK.generateSignature(SV, dv, fields, PASSWORD, 0, 2, null).getResponse());
        assertNotEquals(response.getResponse(), DigipassSDK.generateSignature(SV, dv, new String[]{"1001", "20250101"}, PASSWORD, 0, 2, null).getResponse());
        // Three fields are more than application 2 takes (-4037), and an empty field gets -4039.
        assertEquals(-4037, DigipassSDK.generateSignature(SV, dv, new String[]{"1", "2", "3"}, PASSWORD, 0, 2, null).getReturnCode());
        assertEquals(-4039, DigipassSDK.generateSignature(SV, dv, new String[]{"", "2"}, PASSWORD, 0, 2, null).getReturnCode());
    }

    @Test
    public void passwordRules() {
        // isPasswordWeak needs no token: 1234 and the two-character 12 are weak, while PASSWORD is
        // not.
        assertTrue(DigipassSDK.isPasswordWeak("1234"));
        assertTrue(DigipassSDK.isPasswordWeak("12"));
        assertFalse(DigipassSDK.isPasswordWeak(PASSWORD));

        byte[] dv = activate();
        long shift = midStep();
        // before comes from a fresh vector at this shift. The vectors with a changed password and
        // a changed key below must reproduce it, which shows that the OTP key itself is kept.
        String before = otp(dv, PASSWORD, shift);
        assertEquals(0, DigipassSDK.validatePassword(SV, dv, PASSWORD).getReturnCode());

        // a wrong password counts down, a right one resets the counter
        ValidationResponse wrong = DigipassSDK.validatePassword(SV, dv, "999888");
        // A wrong password leaves 2 of the 3 tries in the returned vector. Validating the right
        // password on that vector resets the password fatal counter to 3.
        assertEquals(-4029, wrong.getReturnCode());
        assertEquals(2, wrong.getAttemptLeft());
        ValidationResponse right = DigipassSDK.validatePassword(SV, wrong.getDynamicVector(), PASSWORD);
        assertEquals(0, right.getReturnCode());
        assertEquals(3, DigipassSDK.getDigipassProperties(SV, right.getDynamicVector()).getPasswordFatalCounter());

        // until it locks
        byte[] locked = dv;
        // The loop starts again from the untouched dv, so the count runs 2, 1, 0 and the fourth
        // wrong password gets -4030. After that even the right password gets -4031, the same code
        // a locked reactivation gives.
        for (int attempts = 2; attempts >= 0; attempts--) {
            wrong = DigipassSDK.validatePassword(SV, locked, "999888");
            assertEquals(attempts, wrong.getAttemptLeft());
            locked = wrong.getDynamicVector();
        }
        wrong = DigipassSDK.validatePassword(SV, locked, "999888");
        assertEquals(-4030, wrong.getReturnCode());
        assertEquals(-4031, DigipassSDK.validatePassword(SV, wrong.getDynamicVector(), PASSWORD).getReturnCode());
        // A two-character password on the still-open dv is rejected with -4026.
        assertEquals(-4026, DigipassSDK.validatePassword(SV, dv, "12").getReturnCode());

        // a changed password opens the same keys, the old one no longer does
        GenericResponse changed = DigipassSDK.changePassword(SV, dv, PASSWORD, "864213");
        // changePassword protects the same key with the new password. The new password validates,
        // the old one gets -4029, and the OTP at the same shift equals before.
        assertEquals(0, changed.getReturnCode());
        assertEquals(0, DigipassSDK.validatePassword(SV, changed.getDynamicVector(), "864213").getReturnCode());
        assertEquals(-4029, DigipassSDK.validatePassword(SV, changed.getDynamicVector(), PASSWORD).getReturnCode());
        assertEquals(before, otp(changed.getDynamicVector(), "864213", shift));
        assertEquals(-4028, DigipassSDK.changePassword(SV, dv, PASSWORD, "4567").getReturnCode());

        // the same for the encryption key
        byte[] keyDv = DigipassSDK.activateOfflineWithKey(hex(SV), SUFFIX, activationCode(OTP_KEY), null, null, KEY, null).getDynamicVector();
        byte[] newKey = bytes(0x24, 16);
        GenericResponse rekeyed = DigipassSDK.changeEncryptionKey(SV, keyDv, KEY, newKey);
        assertEquals(0, rekeyed.getReturnCode());
        assertEquals(before, DigipassSDK.generateResponseOnlyWithKey(SV, rekeyed.getDynamicVector(), newKey, shift, 1, null).getResponse());
        // Without the current key, changeEncryptionKey returns -4007.
        assertEquals(-4007, DigipassSDK.changeEncryptionKey(SV, keyDv, null, newKey).getReturnCode());
    }

    @Test
    public void cryptoHelpers() throws Exception {
        byte[] data = "digipass".getBytes();
        // Hash type 3 gives the same bytes as the platform's SHA-256 digest. Null data gets -4055,
        // and type 9 gets -4051.
        CryptoResponse hash = DigipassSDK.hash((byte) 3, data);
        assertEquals(0, hash.getReturnCode());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), hash.getOutputData());
        assertEquals(-4055, DigipassSDK.hash((byte) 3, null).getReturnCode());
        assertEquals(-4051, DigipassSDK.hash((byte) 9, data).getReturnCode());

        byte[] iv = bytes(7, 16);
        // Encrypting 32 bytes and then decrypting the output with the same two type bytes, key and
        // 16-byte IV restores the input.
        CryptoResponse encrypted = DigipassSDK.encrypt((byte) 3, (byte) 2, KEY, iv, bytes(1, 32));
        assertEquals(0, encrypted.getReturnCode());
        assertArrayEquals(bytes(1, 32), DigipassSDK.decrypt((byte) 3, (byte) 2, KEY, iv, encrypted.getOutputData()).getOutputData());
        // A null key gets -4053, and a null IV on decrypt with second type byte 1 gets -4056. An
        // 8-byte IV, where a 16-byte IV worked above, gets -4059.
        assertEquals(-4053, DigipassSDK.encrypt((byte) 3, (byte) 2, null, iv, data).getReturnCode());
        assertEquals(-4056, DigipassSDK.decrypt((byte) 3, (byte) 1, KEY, null, data).getReturnCode());
        assertEquals(-4059, DigipassSDK.encrypt((byte) 3, (byte) 2, KEY, new byte[8], bytes(1, 16)).getReturnCode());
    }

    @Test
    public void enableAndDisableApplication() {
        byte[] dv = activate();
        // Disabling application 2 changes only its flag in the returned vector, and enabling it on
        // that vector turns it back on.
        ManageApplicationResponse disabled = DigipassSDK.disableApplication(SV, dv, 2);
        assertEquals(0, disabled.getReturnCode());
        DigipassPropertiesResponse.Application[] apps = DigipassSDK.getDigipassProperties(SV, disabled.getDynamicVector()).getApplications();
        assertTrue(apps[0].isEnabled());
        assertFalse(apps[1].isEnabled());
        ManageApplicationResponse enabled = DigipassSDK.enableApplication(SV, disabled.getDynamicVector(), 2);
        assertTrue(DigipassSDK.getDigipassProperties(SV, enabled.getDynamicVector()).getApplications()[1].isEnabled());

        // a disabled application generates no code, the other one still does
        byte[] off = DigipassSDK.disableApplication(SV, dv, 1).getDynamicVector();
        assertEquals(-4033, DigipassSDK.generateResponseOnly(SV, off, PASSWORD, 0, 1, null).getReturnCode());
        assertEquals(-4033, DigipassSDK.generateResponseFromChallenge(SV, off, "12345678", PASSWORD, 0, 1, null).getReturnCode());
        assertEquals(-4033, DigipassSDK.generateSignature(SV, off, new String[]{"1000"}, PASSWORD, 0, 1, null).getReturnCode());
        assertEquals(0, DigipassSDK.generateResponseFromChallenge(SV, off, "12345678", PASSWORD, 0, 2, null).getReturnCode());
        otp(DigipassSDK.enableApplication(SV, off, 1).getDynamicVector(), PASSWORD, 0);
        // Argument checks: application 3 does not exist (-4032), a blank 56-byte vector gets
        // -4031, a 55-byte one gets -4005, and null gets -4004.
        assertEquals(-4032, DigipassSDK.enableApplication(SV, dv, 3).getReturnCode());
        assertEquals(-4031, DigipassSDK.enableApplication(SV, new byte[56], 1).getReturnCode());
        assertEquals(-4005, DigipassSDK.enableApplication(SV, new byte[55], 1).getReturnCode());
        assertEquals(-4004, DigipassSDK.enableApplication(SV, null, 1).getReturnCode());
    }

    @Test
    public void derivationCode() {
        // staticVector8 with its defaults gives an application 1 that supports token derivation,
        // which application 2 of SV does not (-4063 below).
        byte[] sv = staticVector8();
        ActivationResponse activation = DigipassSDK.activateOffline(hex(sv), SUFFIX, activationCode(OTP_KEY), null, null, PASSWORD, null);
        assertEquals(0, activation.getReturnCode());
        byte[] dv = activation.getDynamicVector();
        // The code depends on the device string: the same inputs repeat it, device-B changes it,
        // and a null device gets -4064.
        GenerateDerivationCodeResponse response = DigipassSDK.generateDerivationCode(sv, dv, PASSWORD, 0, 1, "device-A", "12345678");
        assertEquals(0, response.getReturnCode());
        String code = response.getDerivationCode();
        assertTrue(code.length() > 8);
        assertEquals(code, DigipassSDK.generateDerivationCode(sv, dv, PASSWORD, 0, 1, "device-A", "12345678").getDerivationCode());
        assertNotEquals(code, DigipassSDK.generateDerivationCode(sv, dv, PASSWORD, 0, 1, "device-B", "12345678").getDerivationCode());
        assertEquals(-4064, DigipassSDK.generateDerivationCode(sv, dv, PASSWORD, 0, 1, null, "12345678").getReturnCode());
        // a refused password hands back a dynamic vector whose key still gives the same code
        GenerateDerivationCodeResponse refused = DigipassSDK.generateDerivationCode(sv, dv, "604172", 0, 1, "device-A", "12345678");
        assertNotEquals(0, refused.getReturnCode());
        assertEquals(code, DigipassSDK.generateDerivationCode(sv, refused.getDynamicVector(), PASSWORD, 0, 1, "device-A", "12345678").getDerivationCode());
        // a token without token derivation
        assertEquals(-4063, DigipassSDK.generateDerivationCode(SV, activate(), PASSWORD, 0, 2, "device-A", "12345678").getReturnCode());
        // the longer dynamic vector is checked
        dv[20] ^= 1;
        assertEquals(-4006, DigipassSDK.generateDerivationCode(sv, dv, PASSWORD, 0, 1, "device-A", "12345678").getReturnCode());
    }

    @Test
    public void properties() {
        DigipassPropertiesResponse properties = DigipassSDK.getDigipassProperties(SV, activate());
        assertEquals(0, properties.getReturnCode());
        // Read from SV and an activated vector: version 7, status 1, password fatal 3,
        // weak-password control on, and two applications. The first application is event and time
        // based with a 1024-second step and 8-digit responses, and the second has 2 data fields.
        assertEquals(7, properties.getVersion());
        assertEquals(1, properties.getStatus());
        assertEquals(3, properties.getPasswordFatal());
        assertTrue(properties.isWeakPasswordControl());
        assertEquals(2, properties.getApplications().length);
        DigipassPropertiesResponse.Application app = properties.getApplications()[0];
        assertTrue(app.isEventBased() && app.isTimeBased());
        assertEquals(1024, app.getTimeStep());
        assertEquals(8, app.getResponseLength());
        assertEquals(2, properties.getApplications()[1].getDataFieldNumber());

        // Properties read from an XFAD alone give status 0 and report the serial as PREFIX by
        // itself.
        DigipassPropertiesResponse fromXfad = DigipassSDK.getDigipassPropertiesFromXFAD(xfad("ACTPASS", "00"));
        assertEquals(0, fromXfad.getReturnCode());
        assertEquals(0, fromXfad.getStatus());
        assertEquals(PREFIX, fromXfad.getSerialNumber());
        // XYZ gets -4019 as an XFAD, and a 10-byte static vector gets -4002, the same code as a
        // vector one byte short at activation.
        assertEquals(-4019, DigipassSDK.getDigipassPropertiesFromXFAD("XYZ").getReturnCode());
        assertEquals(-4002, DigipassSDK.getDigipassProperties(new byte[10], null).getReturnCode());
    }

    @Test
    public void returnCodeMessagesAndTimeShift() {
        // -4023 and -4024 have different texts, while -4086 has the same text as -1.
        String message = DigipassSDK.getMessageForReturnCode(-4023);
        assertNotNull(message);
        assertNotEquals(message, DigipassSDK.getMessageForReturnCode(-4024));
        assertEquals(DigipassSDK.getMessageForReturnCode(-1), DigipassSDK.getMessageForReturnCode(-4086));
        // Here the shift is server time minus client time: a server 100 seconds ahead gives 100,
        // or 99 if a second passes between the two reads of the clock.
        long shift = DigipassSDK.computeClientServerTimeShiftFromServerTime(System.currentTimeMillis() / 1000 + 100);
        assertTrue(shift >= 99 && shift <= 100);
    }
}
