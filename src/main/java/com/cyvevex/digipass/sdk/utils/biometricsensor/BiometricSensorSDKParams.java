/*
 * Holds the texts of the biometric prompt, collected through the nested Builder, whose setters
 * check each value and return the builder so calls can be chained. create() stores a reference to
 * the builder itself rather than copying its fields, so every getter reads the builder's current
 * field. A setter called on the same builder after create() therefore changes what an already
 * created params object returns. Title, negative button text and failure text start from built-in
 * decoded strings, while subtitle and description start null.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometricPreconditions;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * The parameters used to build the biometric prompt.
 */
public class BiometricSensorSDKParams {

    /**
     * Not a copy: every getter below reads through this reference, so this object always shows the
     * builder's latest values.
     */
    private final Builder builder;

    private BiometricSensorSDKParams(Builder builder) {
        this.builder = builder;
    }

    public String getTitle() {
        return this.builder.title;
    }

    public String getSubtitle() {
        return this.builder.subtitle;
    }

    public String getDescription() {
        return this.builder.description;
    }

    public String getNegativeButtonText() {
        return this.builder.negativeButtonText;
    }

    public String getAuthenticationFailedText() {
        return this.builder.authenticationFailedText;
    }

    /**
     * The builder used to construct the current object parameters. The prompt's title and negative button text
     * cannot be empty.
     */
    public static class Builder {

        /**
         * Default title, decoded from a hidden string each time a Builder is constructed; it is
         * kept when setTitle is never called.
         */
        private String title = UtilitiesSDK.decodeHiddenString("3DBA2D747718600C8750C0F005FE627483CA622987E897D5CBFD526115F4251992D6A29DDF9590E82FEC7D84E298321868F8CB533F");

        private String subtitle = null;

        private String description = null;

        private String negativeButtonText = UtilitiesSDK.decodeHiddenString("2EB726766111");

        private String authenticationFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");

        /**
         * Passes this builder itself, not a snapshot, to the params object.
         */
        public BiometricSensorSDKParams create() {
            return new BiometricSensorSDKParams(this);
        }

        public Builder setTitle(String title) throws BiometricSensorSDKException {
            // The check runs before the assignment, so if it throws, the field keeps its previous
            // value.
            BiometricPreconditions.requireNonEmpty(title, BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            this.title = title;
            return this;
        }

        /**
         * Subtitle is null by default, and this setter is the only way to give it a value.
         */
        public Builder setSubtitle(String subtitle) throws BiometricSensorSDKException {
            BiometricPreconditions.requireNonEmpty(subtitle, BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            this.subtitle = subtitle;
            return this;
        }

        public Builder setDescription(String description) throws BiometricSensorSDKException {
            BiometricPreconditions.requireNonEmpty(description, BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            this.description = description;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) throws BiometricSensorSDKException {
            // Negative button text already has a decoded default, so calling this setter is
            // optional.
            BiometricPreconditions.requireNonEmpty(negativeButtonText, BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public Builder setAuthenticationFailedText(String authenticationFailedText) throws BiometricSensorSDKException {
            BiometricPreconditions.requireNonEmpty(authenticationFailedText, BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            this.authenticationFailedText = authenticationFailedText;
            return this;
        }
    }
}
