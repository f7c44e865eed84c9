/*
 * Holds one outgoing push message as plain mutable fields: the title, subject and content given to
 * the constructor, plus optional iOS, Android, expiry, identifier and tracking settings and a map
 * of custom attributes. Setters store values without checks; the attribute map is the only field
 * with special handling.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A notification: a title and a subject shown to the user, and a content (the payload) handed to the app.
 */
public class Notification {

    private String title;
    private String subject;
    private String content;
    /**
     * Boxed Integer, so null can mean no badge is set, unlike the int fields, which default to 0.
     */
    private Integer iOSBadge;
    private String iOSBundleId;
    private boolean androidHeadsUp;
    private Date timeToLive;
    /** -1 means none: the push server assigns one. */
    private int identifier = -1;
    /**
     * Defaults to 0 when never set.
     */
    private int trackingIdentifier;
    /**
     * Starts as an empty map, and the getter returns this same map, so callers can add entries to
     * it directly.
     */
    private Map<String, Object> customAttributes = new HashMap<>();

    public Notification(String title, String subject, String content) {
        this.title = title;
        this.subject = subject;
        this.content = content;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public Integer getIOSBadge() { return iOSBadge; }
    public void setIOSBadge(Integer iOSBadge) { this.iOSBadge = iOSBadge; }

    public String getiOSBundleId() { return iOSBundleId; }
    public void setiOSBundleId(String iOSBundleId) { this.iOSBundleId = iOSBundleId; }

    public boolean isAndroidHeadsUp() { return androidHeadsUp; }
    public void setAndroidHeadsUp(boolean androidHeadsUp) { this.androidHeadsUp = androidHeadsUp; }

    public Date getTimeToLive() { return timeToLive; }
    public void setTimeToLive(Date timeToLive) { this.timeToLive = timeToLive; }

    public int getIdentifier() { return identifier; }
    public void setIdentifier(int identifier) { this.identifier = identifier; }

    public int getTrackingIdentifier() { return trackingIdentifier; }
    public void setTrackingIdentifier(int trackingIdentifier) { this.trackingIdentifier = trackingIdentifier; }

    public Map<String, Object> getCustomAttributes() { return customAttributes; }
    /**
     * A null argument is replaced by a new empty HashMap, so getCustomAttributes never returns
     * null; a non-null map is stored as given, not copied.
     */
    public void setCustomAttributes(Map<String, Object> customAttributes) { this.customAttributes = customAttributes == null ? new HashMap<>() : customAttributes; }
}
