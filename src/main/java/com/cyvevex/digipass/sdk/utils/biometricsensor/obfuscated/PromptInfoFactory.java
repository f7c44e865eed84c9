/*
 * Supplies default prompt parameters and turns SDK parameters into an androidx PromptInfo for
 * BiometricAuthenticator.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKParams;

class PromptInfoFactory {

    BiometricSensorSDKParams resolveParams(@Nullable final BiometricSensorSDKParams params) {
        if (params == null) {
            return new BiometricSensorSDKParams.Builder().create();
        } else {
            return params;
        }
    }

    /**
     * Only title, subtitle, description and negative button text are copied. build() throws
     * IllegalArgumentException for an empty title or negative button text, which authenticate
     * reports as INTERNAL_ERROR.
     */
    BiometricPrompt.PromptInfo buildPromptInfo(@NonNull final BiometricSensorSDKParams params) {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(params.getTitle())
                .setSubtitle(params.getSubtitle())
                .setDescription(params.getDescription())
                .setNegativeButtonText(params.getNegativeButtonText())
                .build();
    }
}
