// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

/** A message for the user; notify() shows it. */
public class Notification {
    private final String content;
    private final NotificationType type;

    public Notification(String content, NotificationType type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    /**
     * The project is ignored here, unlike IntelliJ, which shows the notification in that project's
     * frame.
     */
    public void notify(Project project) {
        NotificationGroupManager.getInstance().show(this);
    }
}
