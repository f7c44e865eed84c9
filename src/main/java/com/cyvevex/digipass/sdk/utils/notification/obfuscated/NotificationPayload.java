package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import java.util.Map;

/** Class NotificationPayload. A received FCM data message. This is an internal class used by the Notification SDK Client. */
public final class NotificationPayload {

    /**
     * All fields are final, but customAttributes is the caller's map itself, not a copy, so later
     * changes to that map show through getCustomAttributes.
     */
    private final int notificationId;
    private final String title;
    /** The shown text (the message's subject). */
    private final String content;
    /** The application payload (the message's vascoPayload). */
    private final String payload;
    private final String channelId;
    private final boolean headsUp;
    private final Map<String, String> customAttributes;

    public NotificationPayload(int notificationId, String title, String subject, String payload, String packageName, boolean headsUp, Map<String, String> customAttributes) {
        this.notificationId = notificationId;
        this.title = title;
        this.content = subject;
        this.payload = payload;
        // The channel id is the package name passed in.
        this.channelId = packageName;
        this.headsUp = headsUp;
        this.customAttributes = customAttributes;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPayload() {
        return payload;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
