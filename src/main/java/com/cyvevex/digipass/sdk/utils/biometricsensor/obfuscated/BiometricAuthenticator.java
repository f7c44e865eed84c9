/*
 * Launches an androidx BiometricPrompt for an activity or a fragment and routes its outcome to a
 * BiometricSensorSDKScanListener. Each authenticate call first clears the shared ActiveFlag, then
 * fills in default parameters when none are given, builds the PromptInfo, wraps the listener in a
 * BiometricPromptCallback, and hands both to PromptLauncher. cancel() goes through the same
 * PromptLauncher and then sets the flag, so the callback can tell a requested cancellation from
 * one raised by the system.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKScanListener;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKErrorCodes;

/**
 * This class is responsible for launching the biometric prompt and returning a
 * result through the {@link BiometricSensorSDKScanListener}.
 */
public class BiometricAuthenticator {

    private final PromptLauncher promptLauncher;
    private final PromptInfoFactory paramsFactory;
    private final ActiveFlag activeFlag;
    private final BiometricPromptCallback.Factory callbackFactory;
    /**
     * Process-wide instance, created lazily by getInstance(); its collaborators live as long as it
     * does, so every caller shares one launcher and one flag.
     */
    private static BiometricAuthenticator instance;

    /**
     * Lets tests inject the launcher, factories and flag; production code goes through
     * getInstance().
     */
    @VisibleForTesting
    BiometricAuthenticator(final PromptLauncher promptLauncher,
                           final PromptInfoFactory paramsFactory,
                           final ActiveFlag activeFlag,
                           final BiometricPromptCallback.Factory callbackFactory) {
        this.promptLauncher = promptLauncher;
        this.paramsFactory = paramsFactory;
        this.activeFlag = activeFlag;
        this.callbackFactory = callbackFactory;
    }

    public static BiometricAuthenticator getInstance() {
        if (instance == null) {
            instance = new BiometricAuthenticator(new PromptLauncher(),
                                                  new PromptInfoFactory(),
                                                  new ActiveFlag(),
                                                  new BiometricPromptCallback.Factory());
        }
        return instance;
    }

    public void authenticate(@NonNull BiometricSensorSDKScanListener listener,
                             @NonNull final FragmentActivity activity,
                             @Nullable BiometricSensorSDKParams params) throws BiometricSensorSDKException {
        try {
            // Clears a cancel request left over from an earlier prompt, so this prompt's
            // ERROR_CANCELED is reported as cancelled only if cancel() is called again.
            activeFlag.deactivate();
            // A null params becomes the Builder's defaults, so the failed text on the next lines
            // is read from a non-null object.
            params = paramsFactory.resolveParams(params);
            BiometricPrompt.PromptInfo promptInfo = paramsFactory.buildPromptInfo(params);
            BiometricPromptCallback callback = callbackFactory.create(listener, params.getAuthenticationFailedText(), activeFlag);
            promptLauncher.launchActivityPrompt(activity, callback, promptInfo);
        } catch (Exception exception) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, exception);
        }
    }

    public void authenticate(@NonNull BiometricSensorSDKScanListener listener,
                             @NonNull final Fragment fragment,
                             @Nullable BiometricSensorSDKParams params) throws BiometricSensorSDKException {
        try {
            activeFlag.deactivate();
            params = paramsFactory.resolveParams(params);
            BiometricPrompt.PromptInfo promptInfo = paramsFactory.buildPromptInfo(params);
            BiometricPromptCallback callback = callbackFactory.create(listener, params.getAuthenticationFailedText(), activeFlag);
            promptLauncher.launchFragmentPrompt(fragment, callback, promptInfo);
        } catch (Exception exception) {
            throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.INTERNAL_ERROR, exception);
        }
    }

    /**
     * Sets the flag only when PromptLauncher had a prompt to cancel; before any prompt has been
     * launched the call does nothing.
     */
    public void cancel() {
        if (promptLauncher.cancel()) {
            activeFlag.activate();
        }
    }

}
