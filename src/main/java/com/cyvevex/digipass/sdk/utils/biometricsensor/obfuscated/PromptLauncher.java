/*
 * Creates and starts an androidx BiometricPrompt for an activity or a fragment, and keeps the most
 * recent prompt so that cancel() can stop it.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

class PromptLauncher {

    private BiometricPrompt prompt; //NOSONAR


    void launchActivityPrompt(@NonNull final FragmentActivity activity,
                              @NonNull final BiometricPromptCallback callback,
                              @NonNull final BiometricPrompt.PromptInfo promptInfo) {
        // Callbacks run on the main thread of the host's context.
        final Executor executor = ContextCompat.getMainExecutor(activity);
        prompt = new BiometricPrompt(activity, executor, callback);
        prompt.authenticate(promptInfo);
    }

    void launchFragmentPrompt(@NonNull final Fragment fragment,
                              @NonNull final BiometricPromptCallback callback,
                              @NonNull final BiometricPrompt.PromptInfo promptInfo) {
        // requireContext() throws IllegalStateException for a fragment not attached to a context.
        final Executor executor = ContextCompat.getMainExecutor(fragment.requireContext());
        prompt = new BiometricPrompt(fragment, executor, callback);
        prompt.authenticate(promptInfo);
    }

    /**
     * True once any prompt has been launched, since the field is never cleared; false only before
     * the first launch.
     */
    boolean cancel() {
        if (prompt != null) {
            prompt.cancelAuthentication();
            return true;
        }
        return false;
    }
}
