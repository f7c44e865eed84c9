/*
 * Tests the biometric availability checks, the precondition checks and prompt authentication under
 * Robolectric. Before each test, the system BiometricManager's shadow is set to allow
 * authentication and USE_BIOMETRIC is granted; tests then lower the capability or deny the
 * permission. Each check either returns a boolean or throws BiometricSensorSDKException with a
 * code. The authentication tests start a prompt through the BiometricAuthenticator singleton and
 * drive the shadowed BiometricPrompt session. They then compare the callback strings that the
 * shared RecordingListener collected. Prompt display and each callback run as main-looper work, so
 * every step is followed by idle() before the next step or assertion.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometricAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometricAvailability;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometricPreconditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.List;

import static com.cyvevex.digipass.sdk.utils.biometricsensor.RecordingListener.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BiometricPrompt jobs (007) through their public classes. */
@RunWith(RobolectricTestRunner.class)
public class BiometricPromptTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * event list.
     */
    private final RecordingListener listener = new RecordingListener();
    private Application app;
    private ShadowBiometricManager biometrics;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        // Shadow.extract returns Robolectric's shadow of the real system service, so the test can
        // decide what the platform reports about biometric capability.
        biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
    }

    private static void idle() {
        // Runs every task queued on the main looper. Without this, the prompt would not exist yet
        // and the callbacks would not have reached the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void availability() throws Exception {
        assertTrue(BiometricAvailability.isAvailable(app));
        assertTrue(BiometricAvailability.isReadyToAuthenticate(app));
        // With nothing enrolled, the two checks disagree: isAvailable still returns true, but
        // isReadyToAuthenticate throws -5221.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED); // the platform's answer
        assertTrue(BiometricAvailability.isAvailable(app));
        assertCode(-5221, () -> BiometricAvailability.isReadyToAuthenticate(app));
        // With the authenticator type back to 0 and the capability off, both checks return false
        // instead of throwing.
        biometrics.setAuthenticatorType(0);
        biometrics.setCanAuthenticate(false);
        assertFalse(BiometricAvailability.isAvailable(app));
        assertFalse(BiometricAvailability.isReadyToAuthenticate(app));
        // A null context throws -5217 instead of returning false.
        assertCode(-5217, () -> BiometricAvailability.isAvailable(null));
        shadowOf(app).denyPermissions(Manifest.permission.USE_BIOMETRIC);
        // Once the permission is denied, isAvailable throws -5219, even though it returned false a
        // moment earlier for the missing capability.
        assertCode(-5219, () -> BiometricAvailability.isAvailable(app));
    }

    @Test
    public void preconditions() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BiometricPreconditions.checkPreconditions(listener, activity);
        // A null listener with a valid activity throws -5206.
        assertCode(-5206, () -> BiometricPreconditions.checkPreconditions(null, activity));
        assertCode(-5205, () -> BiometricPreconditions.checkPreconditions(listener, (FragmentActivity) null));
        // The casts choose the overload. A null FragmentActivity gives -5205 and a null Fragment
        // gives -5220. A Fragment that was never added to an activity gives -5205, the same code
        // as a null activity.
        assertCode(-5220, () -> BiometricPreconditions.checkPreconditions(listener, (Fragment) null));
        assertCode(-5205, () -> BiometricPreconditions.checkPreconditions(listener, new Fragment()));
        biometrics.setCanAuthenticate(false);
        // Unlike isAvailable, which returns false here, the precondition check throws -5218 when
        // the device cannot authenticate.
        assertCode(-5218, () -> BiometricPreconditions.checkPreconditions(listener, activity));
        shadowOf(app).denyPermissions(Manifest.permission.USE_BIOMETRIC);
        assertCode(-5219, () -> BiometricPreconditions.checkPreconditions(listener, activity));
        // The builder rejects an empty title as soon as setTitle is called, with -5203, before
        // create() runs.
        assertCode(-5203, () -> new BiometricSensorSDKParams.Builder().setTitle(""));
    }

    @Test
    public void authenticateFailsThenSucceeds() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BiometricSensorSDKParams params = new BiometricSensorSDKParams.Builder().setTitle("Sign in")
                .setNegativeButtonText("Use PIN").setAuthenticationFailedText("Not recognised").create();
        // Only after the idle that follows does the shadow hold a current prompt built from the
        // params.
        BiometricAuthenticator.getInstance().authenticate(listener, activity, params);
        idle();
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        assertEquals("Use PIN", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
        // One failed attempt does not end the session. The listener gets code -5214 with the
        // configured failed text, and the same session can still succeed afterwards.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of("failed -5214 Not recognised", "succeeded"), listener.events);
    }

    @Test
    public void authenticateFromFragment() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment synchronously, so it has a host activity when the
        // preconditions run. A detached fragment gives -5205, as the preconditions test shows.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        BiometricPreconditions.checkPreconditions(listener, fragment);
        // Null params are accepted, and the session still runs through to success.
        BiometricAuthenticator.getInstance().authenticate(listener, fragment, null);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of("succeeded"), listener.events);
    }

    @Test
    public void authenticateErrorsAndCancel() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BiometricAuthenticator authenticator = BiometricAuthenticator.getInstance();
        // Each error is delivered in a fresh session. The expected list maps lockout, timeout and
        // canceled to onBiometryScanError with -5212, -5215 and -5216. User-canceled becomes
        // "cancelled", and the negative button becomes "negative".
        int[] errors = {BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT,
                BiometricPrompt.BIOMETRIC_ERROR_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON};
        for (int error : errors) {
            authenticator.authenticate(listener, activity, null);
            idle();
            // The message "e" plus the platform code, for example "e7" for lockout, shows in the
            // recorded line which error produced it.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "e" + error);
            idle();
        }
        authenticator.authenticate(listener, activity, null);
        idle();
        // Calling cancel() while the prompt is open produces the final "cancelled", the same
        // callback that a user cancel produces.
        authenticator.cancel();
        idle();
        assertEquals(List.of("error -5212 e7", "error -5215 e3", "error -5216 e5", "cancelled", "negative", "cancelled"), listener.events);
    }
}
