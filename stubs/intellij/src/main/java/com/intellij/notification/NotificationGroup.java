// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.notification;

/** A group of notifications that plugin.xml registers. */
public class NotificationGroup {
    public Notification createNotification(String content, NotificationType type) {
        return new Notification(content, type);
    }
}
