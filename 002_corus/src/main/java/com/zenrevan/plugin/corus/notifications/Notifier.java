package com.zenrevan.plugin.corus.notifications;

import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.zenrevan.plugin.corus.configs.Configs;

/**
 * Shows a message to the user through the IDE's notifications.
 */
public class Notifier {
    /**
     * The notification group that plugin.xml registers.
     */
    public static final String GROUP_ID = "Corus Notification";

    /**
     * A message flagged false is a developer notice (debug output, raw errors) and shows only
     * outside PROD_MODE. The project may be null.
     */
    public static void showMessage(Project project, String message, boolean always) {
        // With always set to true, the message shows in every mode.
        if (!always && Configs.PROD_MODE) return;

        NotificationGroupManager.getInstance()
                .getNotificationGroup(GROUP_ID)
                .createNotification(message, NotificationType.INFORMATION)
                .notify(project);
    }
}
