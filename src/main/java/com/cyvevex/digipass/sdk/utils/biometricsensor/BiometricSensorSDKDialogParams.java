package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.content.Context;
import android.graphics.Color;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * The parameters used to build the dialog shown by the BiometricSensorSDK.
 */
public class BiometricSensorSDKDialogParams {

    /**
     * The builder used to build the current object.
     */
    private final Builder builder;

    /**
     * The parameter constructor.
     *
     * @param builder The builder used to fill the current object.
     */
    private BiometricSensorSDKDialogParams(Builder builder) {
        // The builder is kept by reference, not copied, so setters called on it after create()
        // still change what the getters return.
        this.builder = builder;
    }

    /**
     * Returns the color used to write dialog information.
     *
     * @return A 32 bit color.
     */
    public int getTextColor() {
        return this.builder.textColor;
    }

    /**
     * Returns the color used as the dialog background color.
     *
     * @return A 32 bit color.
     */
    public int getBackgroundColor() {
        return this.builder.backgroundColor;
    }

    /**
     * Returns the color used to write error messages.
     *
     * @return A 32 bit color.
     */
    public int getFailTextColor() {
        return this.builder.failTextColor;
    }

    /**
     * Returns the text to show indicating to the user what is expected of him.
     *
     * @return The text to show.
     */
    public String getDescriptionText() {
        return this.builder.descriptionText;
    }

    /**
     * Returns the text to show when the authentication fails.
     *
     * @return The text to show.
     */
    public String getDefaultAuthenticationFailedText() {
        return this.builder.defaultAuthenticationFailedText;
    }

    /**
     * Returns the text to show on the cancel button.
     *
     * @return The text to show.
     */
    public String getCancelButtonText() {
        return this.builder.cancelButtonText;
    }

    /**
     * Returns the text to show on the fallback button.
     *
     * @return The text to show.
     */
    public String getFallbackMechanismButtonText() {
        return this.builder.fallbackMechanismButtonText;
    }

    /**
     * Tells if the fallback mechanism button must be used.
     *
     * @return True (meaning you should show the fallback button) or false.
     */
    public boolean isFallbackMechanismUsed() {
        return this.builder.fallbackMechanismUsed;
    }

    /**
     * Returns the name of the icon to show in the dialog.
     *
     * @return The name of the icon to show.
     */
    public String getIconName() {
        return this.builder.iconName;
    }

    /**
     * Tells if the icon must be used.
     *
     * @return True (meaning you should show the icon) or false.
     */
    public boolean isIconUsed() {
        return this.builder.iconUsed;
    }

    /**
     * The builder used to construct the current object parameters.
     */
    public static class Builder {

        /**
         * The context to use.
         */
        private final Context context;

        /**
         * The color to use to write text. Defaults to black.
         */
        private int textColor = Color.BLACK;

        /**
         * The color to use as the dialog background color. Defaults to white.
         */
        private int backgroundColor = Color.WHITE;

        /**
         * The color to use to write error message. Defaults to red.
         */
        private int failTextColor = Color.RED;

        /**
         * The text to show indicating to the user what is expected of him.
         */
        private String descriptionText = UtilitiesSDK.decodeHiddenString("3DBA2D747718600C8750C0F005FE627483CA622987E897D5CBFD526115F4251992D6A29DDF9590E82FEC7D84E298321868F8CB533F");

        /**
         * The text to show when an authentication fails.
         */
        private String defaultAuthenticationFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");

        /**
         * The text to show on the cancel button.
         */
        private String cancelButtonText = UtilitiesSDK.decodeHiddenString("2EB726766111");

        /**
         * The text to show on the fallback button.
         */
        private String fallbackMechanismButtonText = UtilitiesSDK.decodeHiddenString("2BB72479661C2F47");

        /**
         * To show the fallback button, set this to true.
         */
        private boolean fallbackMechanismUsed = false;

        /**
         * The name of the drawable icon to show in the dialog.
         */
        private String iconName = null;

        /**
         * To show the icon, set this to true.
         */
        private boolean iconUsed = false;

        /**
         * The builder constructor.
         *
         * @param context The context to use to check if the icon name to show is valid.
         */
        public Builder(Context context) {
            // Kept only so setIconName can look the icon up in this context's package resources.
            this.context = context;
        }

        /**
         * Builds a parameter object from the builder information.
         *
         * @return The parameter object.
         */
        public BiometricSensorSDKDialogParams create() {
            return new BiometricSensorSDKDialogParams(this);
        }

        /**
         * The color to use to write text. Defaults to black.
         * Non-opaque colors are invalid.
         */
        public Builder setTextColor(int textColor) throws BiometricSensorSDKException {
            // Validation happens before assignment, so a rejected value leaves the previous color
            // in place.
            validateOpaqueColor(textColor);

            this.textColor = textColor;

            return this;
        }

        /**
         * The color to use as the dialog background color. Defaults to white.
         * Non-opaque colors are invalid.
         */
        public Builder setBackgroundColor(int backgroundColor) throws BiometricSensorSDKException {
            validateOpaqueColor(backgroundColor);

            this.backgroundColor = backgroundColor;

            return this;
        }

        /**
         * The color to use to write error message. Defaults to red.
         * Non-opaque colors are invalid.
         */
        public Builder setFailTextColor(int failTextColor) throws BiometricSensorSDKException {
            validateOpaqueColor(failTextColor);

            this.failTextColor = failTextColor;

            return this;
        }

        /**
         * The text to show indicating to the user what is expected of him.
         *
         * @param descriptionText The text to set.
         * @return The current builder.
         * @throws BiometricSensorSDKException if the text is empty.
         */
        public Builder setDescriptionText(String descriptionText) throws BiometricSensorSDKException {
            // Null and empty strings are rejected and the previous text kept; whitespace-only text
            // is not rejected here.
            validateNotEmpty(descriptionText);

            this.descriptionText = descriptionText;

            return this;
        }

        /**
         * The text to show when an authentication fails.
         *
         * @param defaultAuthenticationFailedText The text to set.
         * @return The current builder.
         * @throws BiometricSensorSDKException if the text is empty.
         */
        public Builder setDefaultAuthenticationFailedText(String defaultAuthenticationFailedText) throws BiometricSensorSDKException {
            validateNotEmpty(defaultAuthenticationFailedText);

            this.defaultAuthenticationFailedText = defaultAuthenticationFailedText;

            return this;
        }

        /**
         * The text to show on the cancel button.
         *
         * @param cancelButtonText The text to set.
         * @return The current builder.
         * @throws BiometricSensorSDKException if the text is empty.
         */
        public Builder setCancelButtonText(String cancelButtonText) throws BiometricSensorSDKException {
            validateNotEmpty(cancelButtonText);

            this.cancelButtonText = cancelButtonText;

            return this;
        }

        /**
         * The text to show on the fallback button.
         *
         * @param fallbackMechanismButtonText The text to set.
         * @return The current builder.
         * @throws BiometricSensorSDKException if the text is empty.
         */
        public Builder setFallbackMechanismButtonText(String fallbackMechanismButtonText) throws BiometricSensorSDKException {
            validateNotEmpty(fallbackMechanismButtonText);

            this.fallbackMechanismButtonText = fallbackMechanismButtonText;

            return this;
        }

        /**
         * Toggles the use of the fallback button. Default setting: false.
         *
         * @param usefallbackMechanism True (use the fallback button) or false (do not use the fallback button).
         * @return The current builder.
         */
        public Builder useFallbackMechanism(boolean usefallbackMechanism) {
            this.fallbackMechanismUsed = usefallbackMechanism;

            return this;
        }

        /**
         * The name of the drawable icon to show in the dialog.
         *
         * @param iconName The name of the icon to use.
         * @return The current builder.
         * @throws BiometricSensorSDKException if the value is empty or if the identifier is not found in resources.
         */
        public Builder setIconName(String iconName) throws BiometricSensorSDKException {
            // iconName stays null unless set, and useIcon(true) does not require it to be set.
            validateNotEmpty(iconName);

            // Check if the icon exists
            if (this.context.getResources().getIdentifier(iconName, "drawable", this.context.getPackageName()) == 0) {
                throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            }

            this.iconName = iconName;

            return this;
        }

        /**
         * Toggles the use of an icon in the dialog. Default setting: false.
         *
         * @param useIcon True (use the icon) or false (do not use the icon).
         * @return The current builder.
         */
        public Builder useIcon(boolean useIcon) {
            this.iconUsed = useIcon;

            return this;
        }

        /**
         * Verifies that a string is not null or empty.
         *
         * @param value The value to test.
         * @throws BiometricSensorSDKException if the value is not valid.
         */
        private static void validateNotEmpty(String value) throws BiometricSensorSDKException {
            if (UtilitiesSDK.isNullOrEmpty(value)) {
                throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            }
        }

        /**
         * Verifies that a color is opaque.
         *
         * @param color The color to test.
         * @throws BiometricSensorSDKException if the color is not valid.
         */
        private static void validateOpaqueColor(int color) throws BiometricSensorSDKException {
            // Color.alpha reads the top 8 bits; for example 0xFF336699 has alpha 255 and passes,
            // while 0x80336699 has alpha 128 and is rejected.
            if (Color.alpha(color) != 255) {
                throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
            }
        }
    }
}
