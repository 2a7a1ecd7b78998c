// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.notification;

/** How serious a notification is. */
public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
