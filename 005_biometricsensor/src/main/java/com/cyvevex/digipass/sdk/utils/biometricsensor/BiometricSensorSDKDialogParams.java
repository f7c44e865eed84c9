package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.content.Context;
import android.graphics.Color;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * Parameters of the dialog that can be shown to the user while scanning their fingerprint.<br/>
 * You can retrieve an instance of this class from the builder.
 */
public class BiometricSensorSDKDialogParams {

	/**
	 * The params object reads every value through the builder it was created from, so builder
	 * setters called after create() still change what the params return.
	 */
	private final Builder builder;

	private BiometricSensorSDKDialogParams(Builder builder)
	{
		this.builder = builder;
	}

	public int getTextColor() {
		return builder.textColor;
	}

	public int getBackgroundColor() {
		return builder.backgroundColor;
	}

	public int getFailTextColor() {
		return builder.failTextColor;
	}

	public String getDescriptionText() {
		return builder.descriptionText;
	}

	public String getDefaultAuthenticationFailedText() {
		return builder.defaultAuthenticationFailedText;
	}

	public String getCancelButtonText() {
		return builder.cancelButtonText;
	}

	public String getFallbackMechanismButtonText() {
		return builder.fallbackMechanismButtonText;
	}

	public boolean isFallbackMechanismUsed() {
		return builder.fallbackMechanismUsed;
	}

	public String getIconName() {
		return builder.iconName;
	}

	public boolean isIconUsed() {
		return builder.iconUsed;
	}

	/**
	 * Builder class to create instance of BiometricSensorSDKDialogParams
	 */
	public static class Builder {
		/**
		 * Defaults are used for any value the caller never sets.
		 */
		private int textColor = Color.BLACK;
		private int backgroundColor = Color.WHITE;
		private int failTextColor = Color.RED;
		private String descriptionText = UtilitiesSDK.decodeHiddenString("3DBA2D747718600C8750C0F005FE627483CA622987E897D5CBFD526115F4251992D6A29DDF9590E82FEC7D84E298321868F8CB533F");
		private String defaultAuthenticationFailedText = UtilitiesSDK.decodeHiddenString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
		private String cancelButtonText = UtilitiesSDK.decodeHiddenString("2EB726766111");
		private String fallbackMechanismButtonText = UtilitiesSDK.decodeHiddenString("2BB72479661C2F47");
		private boolean fallbackMechanismUsed = false;
		private String iconName = null;
		private boolean iconUsed = false;
		private final Context context;

		/**
		 * Creates the builder with the default parameters.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Creates a BiometricSensorSDKDialogParams with parameters in this Builder
		 */
		public BiometricSensorSDKDialogParams create() {
			return new BiometricSensorSDKDialogParams(this);
		}

		/**
		 * Sets the color of this dialog's text.
		 *
		 * @param textColor
		 *            The color of the text. Default is Color.BLACK
		 */
		public Builder setTextColor(int textColor) throws BiometricSensorSDKException {
			// Validation runs before assignment, so a rejected value leaves the previous color in
			// place.
			checkOpaqueColor(textColor);
			this.textColor = textColor;
			return this;
		}

		/**
		 * Sets the background color of this dialog.
		 *
		 * @param backgroundColor
		 *            The background color. Default is Color.WHITE.
		 */
		public Builder setBackgroundColor(int backgroundColor) throws BiometricSensorSDKException {
			checkOpaqueColor(backgroundColor);
			this.backgroundColor = backgroundColor;
			return this;
		}

		/**
		 * Sets the color of the text indicating the scan failed.
		 *
		 * @param failTextColor
		 *            The color representing failulure. Default is Color.RED.
		 */
		public Builder setFailTextColor(int failTextColor) throws BiometricSensorSDKException {
			checkOpaqueColor(failTextColor);
			this.failTextColor = failTextColor;
			return this;
		}

		/**
		 * Sets the text explaining to the user what is expected from them.
		 *
		 * @param descriptionText
		 *            The describing text.
		 */
		public Builder setDescriptionText(String descriptionText) throws BiometricSensorSDKException {
			// Null or empty text is rejected with -5203, and the previous or default text is kept.
			checkNotEmpty(descriptionText);
			this.descriptionText = descriptionText;
			return this;
		}

		/**
		 * Sets the text indicating that the authentication failed because the user was not identified (fingerprint not
		 * recognized).
		 *
		 * @param defaultAuthenticationFailedText
		 *            The describing text.
		 */
		public Builder setDefaultAuthenticationFailedText(String defaultAuthenticationFailedText) throws
				BiometricSensorSDKException
		{
			checkNotEmpty(defaultAuthenticationFailedText);
			this.defaultAuthenticationFailedText = defaultAuthenticationFailedText;
			return this;
		}

		/**
		 * Sets the text of the button used to cancel the authentication.
		 *
		 * @param cancelButtonText
		 *            The text on the button.
		 */
		public Builder setCancelButtonText(String cancelButtonText) throws BiometricSensorSDKException {
			checkNotEmpty(cancelButtonText);
			this.cancelButtonText = cancelButtonText;
			return this;
		}

		/**
		 * Sets the text of the button used to use a fallback mechanism. For example the application can ask for a
		 * password.
		 *
		 * @param fallbackMechanismButtonText
		 *            The text on the button.
		 */
		public Builder setFallbackMechanismButtonText(String fallbackMechanismButtonText) throws
				BiometricSensorSDKException
		{
			checkNotEmpty(fallbackMechanismButtonText);
			this.fallbackMechanismButtonText = fallbackMechanismButtonText;
			return this;
		}

		/**
		 * Adds a button on the dialog other than the cancel button in order to allow the user to use a fallback
		 * mechanism than fingerprint authentication. For example, a password could be asked.
		 *
		 * @param usefallbackMechanism
		 *            True to use the fallback mechanism button, false otherwise.
		 */
		public Builder useFallbackMechanism(boolean usefallbackMechanism) {
			fallbackMechanismUsed = usefallbackMechanism;
			return this;
		}

		/**
		 * Sets the icon to use. Use drawables items that you added in your application as icons.
		 *
		 * @param iconName
		 *            The name of the image. Default is null.
		 */
		public Builder setIconName(String iconName) throws BiometricSensorSDKException {
			// The name must match a drawable in the calling app's own package; getIdentifier
			// returns 0 when it does not, which is reported as -5203.
			checkNotEmpty(iconName);

			if (context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()) == 0) {
				throw new BiometricSensorSDKException(-5203);
			}

			// Setting a name does not display the icon by itself; useIcon(true) is also required.
			this.iconName = iconName;
			return this;
		}

		/**
		 * Should the icon be diplayed or not.
		 *
		 * @param useIcon
		 *            if true the icon will be diplayed, else not.
		 */
		public Builder useIcon(boolean useIcon) {
			iconUsed = useIcon;
			return this;
		}

		private void checkNotEmpty(String str) throws BiometricSensorSDKException {
			if (UtilitiesSDK.isNullOrEmpty(str)) {
				throw new BiometricSensorSDKException(-5203);
			}
		}

		private void checkOpaqueColor(int color) throws BiometricSensorSDKException {
			// Only fully opaque colors are accepted: 0xFF000000 passes, but 0x80FF0000 (alpha
			// 0x80) is rejected with -5203.
			if (Color.alpha(color) != 0xff) {
				throw new BiometricSensorSDKException(-5203);
			}
		}
	}
}
