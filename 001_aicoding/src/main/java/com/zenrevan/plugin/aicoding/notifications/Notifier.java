package com.zenrevan.plugin.aicoding.notifications;

import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;

/**
 * <p>
 * IDE 알림으로 사용자에게 메시지를 보여주는 객체
 * </p>
 */
public class Notifier {
    /**
     * The notification group that plugin.xml registers.
     */
    public static final String GROUP_ID = "CODEV Notification";

    /**
     * Shows the message as an IDE notification. A message flagged false is a developer notice
     * (debug output, raw errors) and shows only outside PROD_MODE.
     */
    public static void showMessage(String message, boolean always) {
        // Messages flagged true show in every mode.
        if (!always && Configs.PROD_MODE) return;

        // The group has to be registered under GROUP_ID. The notification goes to the project that
        // Globals holds.
        NotificationGroupManager.getInstance()
                .getNotificationGroup(GROUP_ID)
                .createNotification(message, NotificationType.INFORMATION)
                .notify(Globals.getInstance().project);
    }
}
