/*
 * A per-app notification switch: build fills in the display name, the package name and the on/off
 * flag in a single call.
 */
package com.cynerix.ezio.model;

public class Notification {

    public static enum NotificationType {

        WHATS_APP,
        WE_CHAT,
        LINE,
        QQ,
        EMAIL,
        GMAIL,
        TWITTER,

        SKYPE,
        FACEBOOK

    }

    public String name;
    public String packageName;
    public boolean isOn;

    public static Notification build(String name, String packageName, boolean isOn) {
        Notification item = new Notification();
        item.name = name;
        item.packageName = packageName;
        item.isOn = isOn;
        return item;
    }
}
