/*
 * Exercises the fingerprint verification jobs of BiometricSensorSDK under Robolectric, on both the
 * platform FingerprintManager path and the Samsung Pass SDK path. Each test drives the sensor from
 * outside and compares the listener's recorded event strings and the dialog's texts with exact
 * expected lists. The platform sensor is driven through Robolectric's ShadowFingerprintManager,
 * and Samsung Pass through static switches on Spass and SpassFingerprint. The verifiers are
 * reached through getInstance and hold state between calls, so setUp resets every switch and
 * tearDown stops any running scan.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintManagerVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.MarshmallowFingerprintSensor;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SamsungPassVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.SpassVerifier;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.cyvevex.digipass.sdk.utils.biometricsensor.RecordingListener.assertCode;
import static com.cyvevex.digipass.sdk.utils.biometricsensor.RecordingListener.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The legacy fingerprint jobs of BiometricSensorSDK (005), on the platform sensor and on Samsung Pass. */
@RunWith(RobolectricTestRunner.class)
public class BiometricSensorSDKTest {
    /**
     * Each callback is recorded as one string in events, such as "failed -5214 Not recognised", in
     * arrival order; JUnit makes a new test instance, and so a new listener, for every test.
     */
    private final RecordingListener listener = new RecordingListener();
    private Application app;
    private ShadowFingerprintManager sensor;
    private Activity activity;

    /**
     * Default state for every test: fingerprint permission granted, platform hardware present with
     * one enrolled finger, and Samsung Pass fully off, so the SDK takes the platform path unless a
     * test changes this.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted here so that the SDK's permission check passes; tests deny it later to see code
        // -5208.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // These are static fields, so a value set by an earlier test would otherwise carry over
        // into this one.
        Spass.supported = false;
        Spass.fingerprintEnabled = false;
        SpassFingerprint.registeredFinger = false;
        SpassFingerprint.invalidStateType = 0;
        // setup() brings the activity to resumed, so the SDK can add its dialog fragment to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Stops whatever scan a test left running, so that state held by the getInstance singletons
     * does not leak into the next test.
     */
    @After
    public void tearDown() {
        BiometricSensorSDK.stopUserFingerprintVerification();
        // Runs the posted work that the stop causes, such as removing the dialog fragment.
        idle();
    }

    /**
     * Runs every task queued on the main looper; fragment transactions and Samsung Pass identify
     * results are posted rather than run at once, so their effects only show after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds dialog params whose texts the assertions expect verbatim; with fallback false no "Use
     * PIN" button appears in the dialog.
     */
    private BiometricSensorSDKDialogParams params(boolean fallback) throws BiometricSensorSDKException {
        return new BiometricSensorSDKDialogParams.Builder(activity).setDescriptionText("Touch the sensor")
                .setDefaultAuthenticationFailedText("Not recognised").setCancelButtonText("Stop")
                .setFallbackMechanismButtonText("Use PIN").useFallbackMechanism(fallback).create();
    }

    /**
     * Finds the SDK's dialog by its fragment tag; null means no dialog is showing.
     */
    private Fragment dialog() {
        return activity.getFragmentManager().findFragmentByTag("fingerprintFragment");
    }

    @Test
    public void supportAndUsability() throws Exception {
        // Traced states: hardware plus one finger gives supported and usable; zero fingers gives
        // supported but not usable; no hardware gives neither; a denied permission makes both
        // calls throw -5208 instead of returning false.
        assertTrue(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        assertTrue(BiometricSensorSDK.isUserFingerprintUsable(app));
        sensor.setDefaultFingerprints(0);
        assertTrue(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        assertFalse(BiometricSensorSDK.isUserFingerprintUsable(app));
        sensor.setIsHardwareDetected(false);
        assertFalse(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        assertFalse(BiometricSensorSDK.isUserFingerprintUsable(app));
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertCode(-5208, () -> BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        assertCode(-5208, () -> BiometricSensorSDK.isUserFingerprintUsable(app));
    }

    @Test
    public void verifyWithDialogFailsThenSucceeds() throws Exception {
        BiometricSensorSDK.verifyUserFingerprint(listener, activity, params(false));
        // The dialog fragment is committed through a posted transaction, so it only exists after
        // idling.
        idle();
        View view = dialog().getView();
        // Before any failure the dialog shows only the description and the cancel button.
        assertEquals(List.of("Touch the sensor", "Stop"), texts(view));
        // A failed match is reported with code -5214 and the default failed text, which is also
        // inserted into the dialog; the scan keeps running, so the later success still arrives.
        sensor.authenticationFails();
        assertEquals(List.of("failed -5214 Not recognised"), listener.events);
        assertEquals(List.of("Touch the sensor", "Not recognised", "Stop"), texts(view));
        sensor.authenticationSucceeds();
        // Idling lets the dialog's removal after success run, so dialog() returns null.
        idle();
        assertEquals(List.of("failed -5214 Not recognised", "succeeded"), listener.events);
        assertNull(dialog());
    }

    @Test
    public void verifyWithoutDialogStopAndStartAgain() throws Exception {
        // Without params no dialog is shown, yet the scan runs.
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        assertNull(dialog());
        // A second start while a scan is running is rejected with -5209.
        assertCode(-5209, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity));
        BiometricSensorSDK.stopUserFingerprintVerification();
        // the platform answers a cancelled request with FINGERPRINT_ERROR_CANCELED
        MarshmallowFingerprintSensor.getInstance().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        // The platform's cancel after an asked-for stop is reported once as "cancelled", and the
        // sensor is free again.
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        sensor.authenticationSucceeds();
        assertEquals(List.of("cancelled", "succeeded"), listener.events);

        // the cancel of a stopped scan that the platform delivers after the next start does not end that scan
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        // The old scan's callback is captured before stopping, so its cancel can be delivered
        // after the next scan has started.
        FingerprintManager.AuthenticationCallback stopped = platformCallback();
        BiometricSensorSDK.stopUserFingerprintVerification();
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        // This late cancel adds no event and does not end the new scan, which then succeeds.
        stopped.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        sensor.authenticationSucceeds();
        assertEquals(List.of("cancelled", "succeeded", "succeeded"), listener.events);
    }

    /** The callback of the scan that the platform runs now. */
    private static FingerprintManager.AuthenticationCallback platformCallback() {
        // Robolectric keeps the callback of the latest authenticate call in this static field;
        // reading it by reflection lets a test reach a scan's own callback even after another scan
        // has replaced it.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    @Test
    public void otherPlatformSensorsDropLateCancelsAndReportUnlistedErrors() {
        // The same late-cancel and error rules are checked on two verifiers driven directly,
        // without BiometricSensorSDK.
        FingerprintVerifier verifier = FingerprintVerifier.getInstance();
        verifier.start(listener, activity);
        FingerprintManager.AuthenticationCallback stopped = platformCallback();
        verifier.stop();
        verifier.start(listener, activity);
        stopped.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        platformCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "e9");
        FingerprintManagerVerifier.getInstance().startAuthentication(listener, activity);
        platformCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "e9");
        // Only two events: the stale cancel was dropped, and each
        // FINGERPRINT_ERROR_LOCKOUT_PERMANENT became -5211 with the platform's message.
        assertEquals(List.of("error -5211 e9", "error -5211 e9"), listener.events);
    }

    @Test
    public void verifyPreconditions() throws Exception {
        // Each bad input has its own code: null activity -5205, null listener -5206, null params
        // -5204, no enrolled finger -5207, denied permission -5208; none of them reaches the
        // listener.
        assertCode(-5205, () -> BiometricSensorSDK.verifyUserFingerprint(listener, null));
        assertCode(-5206, () -> BiometricSensorSDK.verifyUserFingerprint(null, activity));
        assertCode(-5204, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity, null));
        sensor.setDefaultFingerprints(0);
        assertCode(-5207, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity));
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertCode(-5208, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity));
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void scanHelpAndErrors() throws Exception {
        // Help is reported as a failure, code -5213 with the platform's text, while the scan stays
        // running.
        MarshmallowFingerprintSensor platform = MarshmallowFingerprintSensor.getInstance();
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        platform.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Partial");
        assertTrue(platform.isRunning()); // help does not end the scan
        int[] errors = {FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, FingerprintManager.FINGERPRINT_ERROR_TIMEOUT,
                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, FingerprintManager.FINGERPRINT_ERROR_CANCELED,
                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT};
        // Each error ends the scan, so a new one is started before the next error is sent; the
        // last restart leaves a scan for tearDown to stop.
        for (int error : errors) {
            platform.onAuthenticationError(error, "e" + error); // a cancel we did not ask for is an error
            assertFalse(platform.isRunning());
            BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        }
        // Traced mapping by error value: 1 gives -5211, 3 gives -5215, 7 gives -5212, an
        // unrequested cancel (5) gives -5211, and 9 gives -5211.
        assertEquals(List.of("failed -5213 Partial", "error -5211 e1", "error -5215 e3", "error -5212 e7", "error -5211 e5",
                "error -5211 e9"), listener.events);
    }

    /**
     * Clicks the first dialog view whose text matches and idles so that the resulting dialog
     * removal runs; no match fails the test through get(0).
     */
    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog().getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    @Test
    public void dialogButtonsAndInvalidParams() throws Exception {
        MarshmallowFingerprintSensor platform = MarshmallowFingerprintSensor.getInstance();
        BiometricSensorSDK.verifyUserFingerprint(listener, activity, params(true));
        idle();
        click("Stop"); // closing the dialog stops the scan
        // Closing the dialog with its cancel button stops the scan at once.
        assertFalse(platform.isRunning());
        platform.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        BiometricSensorSDK.verifyUserFingerprint(listener, activity, params(true));
        idle();
        click("Use PIN");
        platform.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        // The cancel button and the fallback button, together with the platform's cancels that
        // follow them, produce exactly one "cancelled" and one "fallback" event, and the dialog is
        // gone.
        assertEquals(List.of("cancelled", "fallback"), listener.events);
        assertNull(dialog());

        BiometricSensorSDKDialogParams.Builder builder = new BiometricSensorSDKDialogParams.Builder(activity);
        // Each setter rejects its bad value at once with -5203, before create() is reached.
        assertCode(-5203, () -> builder.setTextColor(0x80336699));
        assertCode(-5203, () -> builder.setCancelButtonText(""));
        assertCode(-5203, () -> builder.setIconName("no_such_icon"));
    }

    /** Saves the activity's state and starts it again from that state, as when the process was killed in the background. */
    private static Fragment dialogAfterRestore(ActivityController<Activity> controller) {
        // Idling first commits the dialog, so it is part of the state saved below.
        idle();
        Bundle saved = new Bundle();
        // Saving the state then destroying the activity models a process that is killed in the
        // background; the new activity built from that bundle re-creates the saved fragments.
        controller.pause().stop().saveInstanceState(saved).destroy();
        Activity restored = Robolectric.buildActivity(Activity.class).setup(saved).get();
        // Idling lets the re-created dialog run its start-up, after which the tests expect it to
        // have removed itself.
        idle();
        return restored.getFragmentManager().findFragmentByTag("fingerprintFragment");
    }

    @Test
    public void dialogClosesWhenRestoredAfterTheProcessWasKilled() throws Exception {
        // The rule is checked both through the SDK and through FingerprintAuthenticator started
        // directly.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        BiometricSensorSDK.verifyUserFingerprint(listener, controller.get(), params(false));
        assertNull(dialogAfterRestore(controller));
        controller = Robolectric.buildActivity(Activity.class).setup();
        FingerprintAuthenticator.getInstance().startAuthentication(listener, controller.get(), params(false));
        assertNull(dialogAfterRestore(controller));
    }

    @Test
    public void samsungPassWhenThePlatformHasNoSensor() throws Exception {
        // With no platform hardware, support comes from Samsung Pass once it is both supported and
        // enabled, while usability also needs a registered finger.
        sensor.setIsHardwareDetected(false);
        assertFalse(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        Spass.supported = true;
        Spass.fingerprintEnabled = true;
        assertTrue(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
        assertFalse(BiometricSensorSDK.isUserFingerprintUsable(app));
        SpassFingerprint.registeredFinger = true;
        assertTrue(BiometricSensorSDK.isUserFingerprintUsable(app));

        BiometricSensorSDK.verifyUserFingerprint(listener, activity, params(false));
        idle();
        View view = dialog().getView();
        // The failed text is shown and a failure event is recorded, but the scan goes on until a
        // later result ends it.
        SpassFingerprint.finishIdentify(16); // no match: the identify starts again
        idle();
        assertEquals(List.of("Touch the sensor", "Not recognised", "Stop"), texts(view));
        SpassFingerprint.finishIdentify(0);
        idle();
        // Only one failure and one success, and the dialog is closed after the success.
        assertEquals(List.of("failed -5214 Not recognised", "succeeded"), listener.events);
        assertNull(dialog());
    }

    /**
     * Makes Samsung Pass fully available and removes the platform hardware, so the SDK takes the
     * Samsung path.
     */
    private void samsungPassOnly() {
        Spass.supported = true;
        Spass.fingerprintEnabled = true;
        SpassFingerprint.registeredFinger = true;
        sensor.setIsHardwareDetected(false);
    }

    @Test
    public void samsungPassStopAndLockout() throws Exception {
        samsungPassOnly();
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        idle();
        // The Samsung path rejects a second start with -5209, as the platform path does.
        assertCode(-5209, () -> BiometricSensorSDK.verifyUserFingerprint(listener, activity));
        // On this path the stop alone yields "cancelled", with no platform cancel needed.
        BiometricSensorSDK.stopUserFingerprintVerification();
        // With value 1 the refused identify is reported as -5212, while value 2 in the next test
        // gives -5211.
        SpassFingerprint.invalidStateType = 1;
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        idle();
        assertEquals(List.of("cancelled", "error -5212 Identify is not allowed now"), listener.events);
    }

    @Test
    public void samsungPassRefusalsEndTheScanWithAnError() throws Exception {
        samsungPassOnly();
        SpassFingerprint.invalidStateType = 2; // refused for another reason than too many attempts
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        // All three entry points report the refusal as an error event, with code -5211, instead of
        // throwing.
        SpassVerifier.getInstance().start(listener, activity);
        SamsungPassVerifier.getInstance().startAuthentication(listener, activity);
        idle();
        SpassFingerprint.invalidStateType = 0;
        // refused while another identify holds the sensor
        SamsungPassVerifier.getInstance().startAuthentication(listener, activity);
        idle();
        BiometricSensorSDK.verifyUserFingerprint(listener, activity);
        SpassVerifier.getInstance().start(listener, activity);
        idle();
        SpassFingerprint.finishIdentify(0);
        SpassVerifier.getInstance().start(listener, activity);
        idle();
        SamsungPassVerifier.getInstance().startAuthentication(listener, activity);
        idle();
        SpassFingerprint.finishIdentify(0);
        // Once refusals are off, starts made while an identify is still pending report the busy
        // text as -5211, and each finishIdentify(0) yields one "succeeded"; the list fixes the
        // exact order across these seven calls.
        String refused = "error -5211 Identify is not allowed now", busy = "error -5211 An identify is already running";
        assertEquals(List.of(refused, refused, refused, busy, busy, "succeeded", busy, "succeeded"), listener.events);

        // a start that fails, here on a closed activity, is reported to the caller
        Activity closed = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        assertThrows(IllegalStateException.class, () -> SpassVerifier.getInstance().start(listener, closed, params(false)));
        idle();
        SpassVerifier.getInstance().stop(); // the identify it had already asked for runs: end it
    }
}
