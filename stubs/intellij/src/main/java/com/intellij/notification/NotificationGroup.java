// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.notification;

/** A group of notifications that plugin.xml registers. */
public class NotificationGroup {
    private final String id;

    public NotificationGroup(String id) {
        this.id = id;
    }

    public String getDisplayId() {
        return id;
    }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(id, content, type);
    }
}
