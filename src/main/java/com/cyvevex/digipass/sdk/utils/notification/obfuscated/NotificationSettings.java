package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.util.Properties;

/** Class NotificationSettings. The configuration read by the FCM client, on top of NotificationConfig and its properties file. This is an internal class used by the Notification SDK Client. */
public final class NotificationSettings {

    /** The configuration from the properties file. */
    private final NotificationConfig config;

    /** The properties file. */
    private final Properties properties;

    /** The instance. */
    private static NotificationSettings instance = null;

    /**
     * Gets the single instance of NotificationSettings.
     *
     * @param context The context.
     * @return The single instance of NotificationSettings.
     * @throws NotificationSDKClientException If an error occurred, as thrown by NotificationConfig.getInstance.
     */
    public static NotificationSettings getInstance(Context context) throws NotificationSDKClientException {
        // Built on the first call and kept for the life of the process; a later context is
        // ignored. If building throws, instance stays null and the next call tries again.
        if (NotificationSettings.instance == null) {
            NotificationSettings.instance = new NotificationSettings(NotificationConfig.getInstance(context), NotificationConfig.loadProperties(context));
        }
        return NotificationSettings.instance;
    }

    /**
     * Checks the configuration.
     *
     * @param context The context.
     * @throws NotificationSDKClientException If the configuration is missing or invalid.
     */
    public static void checkConfiguration(Context context) throws NotificationSDKClientException {
        // Succeeds silently when the configuration loads. It throws whatever getInstance throws,
        // and on success it leaves the instance cached.
        NotificationSettings.getInstance(context);
    }

    private NotificationSettings(NotificationConfig config, Properties properties) {
        this.config = config;
        this.properties = properties;
    }

    public String getMimeType() {
        return this.config.getMimeType();
    }

    /** @return True if the property notificationForegroundEnabled is "true". */
    public boolean isForegroundNotificationEnabled() {
        // Boolean.parseBoolean ignores case; a missing property or any other text gives false.
        return Boolean.parseBoolean(this.properties.getProperty("notificationForegroundEnabled"));
    }

    /** @return The optional icon (notificationIconNameLollipop), 0 when not set. */
    public int getCustomSmallIcon() {
        return this.config.getLollipopIconResId();
    }

    /** @return The icon (notificationIconName). */
    public int getDefaultSmallIcon() {
        return this.config.getIconResId();
    }

    public String getChannelName() {
        // Falls back to "Notifications" when the property is absent.
        return this.properties.getProperty("notificationChannelName", "Notifications");
    }

    public String getChannelDescription() {
        // Falls back to an empty description.
        return this.properties.getProperty("notificationChannelDescription", "");
    }

    public int getColor() {
        return this.config.getLollipopBackgroundColor();
    }
}
