/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushManager (push service SDK, not served by
 * any registry). It keeps the settings the app makes; no channel is registered with the service.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private NotificationFactory notificationFactory;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = true;
    private boolean pushEnabled = true;
    private boolean userNotificationsEnabled;
    private Set<String> tags = new HashSet<>();

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    /** Replaces the whole tag set, as the service does. */
    public void setTags(Set<String> tags) {
        this.tags = new HashSet<>(tags);
    }

    public Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    /** The channel id is assigned by the service on registration, so there is none here. */
    public String getChannelId() {
        return null;
    }
}
