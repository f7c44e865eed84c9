package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.cyvevex.digipass.sdk.utils.notification.client.constants.NotificationSDKClientErrorCodes;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Class NotificationConfig. This class contains the configuration from the properties file. This is an internal class used by the Notification SDK Client. */
public final class NotificationConfig {


    /** The notification mime type. */
    private String mimeType;

    /** The resource ID of the notification icon. */
    private int iconResId;

    /** The resource ID of the notification icon for android versions to Lollipop. */
    private int lollipopIconResId;

    /** The background color  for Android Lollipop notification*/
    private int lollipopBackgroundColor;

    /** The instance. */
    private static NotificationConfig instance = null;


    /**
     * Gets the single instance of NotificationConfig.
     *
     * @param context The context.
     * @return The single instance of NotificationConfig.
     * @throws NotificationSDKClientException If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
     */
    public static NotificationConfig getInstance(Context context) throws NotificationSDKClientException {
        // Lazy singleton without synchronization; once built, later contexts are ignored. A failed
        // build leaves instance null, so the next call retries.
        if (NotificationConfig.instance == null) {
            NotificationConfig.instance = new NotificationConfig(context);
        }
        return NotificationConfig.instance;
    }

    /** 
     * Real constructor.
     * 
     * @param context
     * 		  The context.
     * @throws NotificationSDKClientException
     *             If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
     */
    private NotificationConfig(Context context) throws NotificationSDKClientException {
        try {

            // Required keys are checked in order and the first problem throws
            // PROPERTIES_FILE_ERROR; no partial instance is stored.
            Properties mainProperties = NotificationConfig.loadProperties(context);

            // Notification MIME type
            this.mimeType = mainProperties.getProperty("notificationMIMEType");
            if (UtilitiesSDK.isNullOrEmpty(this.mimeType)) {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
            }

            // Notification icon
            String iconNameWithExtension = mainProperties.getProperty("notificationIconName");
            if (UtilitiesSDK.isNullOrEmpty(iconNameWithExtension)) {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
            }
            // Only ".png" names are accepted; the suffix is cut off because drawable lookups use
            // the bare resource name, for example "icon.png" becomes "icon".
            if (!iconNameWithExtension.endsWith(".png")) {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
            }

            // Strip the ".png" extension
            String iconName = iconNameWithExtension.substring(0, iconNameWithExtension.length() - 4);
            this.iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

            // getIdentifier returns 0 when no drawable has that name.
            if (this.iconResId == 0) {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
            }

            // Notification lollipop icon
            String lollipopIconNameWithExtension = mainProperties.getProperty("notificationIconNameLollipop");

            // The Lollipop icon is optional; when absent its id stays 0, which GcmIntentService
            // treats as "use the normal icon".
            if (!UtilitiesSDK.isNullOrEmpty(lollipopIconNameWithExtension)) {
                if (!lollipopIconNameWithExtension.endsWith(".png")) {
                    throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
                }

                String lollipopIconName = lollipopIconNameWithExtension.substring(0, lollipopIconNameWithExtension.length() - 4);
                this.lollipopIconResId = context.getResources().getIdentifier(lollipopIconName, "drawable", context.getPackageName());

                if (this.lollipopIconResId == 0) {
                    throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
                }
            }

            // Notification icon background Lollipop
            String lolipopbackgroundColorString = mainProperties.getProperty("notificationIconBackgroundColorLollipop");
            // A missing colour leaves lollipopBackgroundColor at 0 and returns early with the
            // instance otherwise valid.
            if (UtilitiesSDK.isNullOrEmpty(lolipopbackgroundColorString)) {
                return;
            }

            try {
                // Color.parseColor accepts forms like "#RRGGBB" or known colour names; anything
                // else throws IllegalArgumentException.
                this.lollipopBackgroundColor = Color.parseColor(lolipopbackgroundColorString);
            } catch (IllegalArgumentException e) {
                throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
            }

        } catch (NotificationSDKClientException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as missing resources, is reported as a configuration error
            // and drops its cause.
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
        }
    }

    /**
     * Gets the notification mime type.
     *
     * @return The notification mime type.
     */
    public final String getMimeType() {
        return this.mimeType;
    }

    /**
     * Gets the resource ID of the notification icon.
     *
     * @return The resource ID of the notification icon.
     */
    public final int getIconResId() {
        return this.iconResId;
    }

    /**
     * Gets the resource ID of the notification icon for android versions to Lollipop.
     *
     * @return The resource ID of the notification icon for android versions to Lollipop.
     */
    public final int getLollipopIconResId() {
        return this.lollipopIconResId;
    }

    /**
     * Gets the background color for android versions from Lollipop..
     *
     * @return The background color.
     */
    public final int getLollipopBackgroundColor() {
        return this.lollipopBackgroundColor;
    }


    /**
     * Load properties.
     *
     * @param context The context.
     * @return The Properties.
     * @throws NotificationSDKClientException If an error occurred. The exception contains an error code defined in NotificationSDKClientErrorCodes.
     */
    static Properties loadProperties(Context context) throws NotificationSDKClientException {

        // A null context is reported as CONTEXT_NULL, but the constructor passes this on
        // unchanged, so isConfigured returns false.
        if (context == null) {
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.CONTEXT_NULL);
        }
        Properties prop = new Properties();
        InputStream input = null;

        try {

            AssetManager am = context.getAssets();
            // The file must sit at the root of the app's assets folder with exactly this name.
            input = am.open("vasco-notifications.properties");
            prop.load(input);
        } catch (IOException ex) {
            throw new NotificationSDKClientException(NotificationSDKClientErrorCodes.PROPERTIES_FILE_ERROR);
        } finally {

            // The stream is closed on every path; close errors are ignored since the properties
            // are already loaded or loading already failed.
            if (input != null) {
                try {

                    input.close();
                } catch (IOException e) {

                }
            }
        }
        return prop;
    }


    /**
     * Checks if the configuration file is configured.
     *
     * @param context The context.
     * @return True if the configuration file is valid. Otherwise, it is false.
     */
    public static boolean isConfigured(Context context) {
        // Builds and caches the singleton as a side effect, so a true result means later
        // getInstance calls will not throw.
        boolean isConfigured = false;
        try {
            NotificationConfig.getInstance(context);
            isConfigured = true;
        } catch (NotificationSDKClientException e) {
            isConfigured = false;
        }
        return isConfigured;
    }

}
