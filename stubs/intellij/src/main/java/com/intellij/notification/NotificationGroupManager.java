// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The registered notification groups. A shown notification goes to standard output and to the
 * host's listeners (the window's notification area).
 */
public class NotificationGroupManager {
    private static final NotificationGroupManager instance = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();
    private final List<Consumer<Notification>> listeners = new CopyOnWriteArrayList<>();

    public static NotificationGroupManager getInstance() {
        return instance;
    }

    /** The group of that id, or null when none is registered. */
    public NotificationGroup getNotificationGroup(String id) {
        return groups.get(id);
    }

    public void registerNotificationGroup(String id) {
        groups.putIfAbsent(id, new NotificationGroup());
    }

    public void addListener(Consumer<Notification> listener) {
        listeners.add(listener);
    }

    void show(Notification notification) {
        System.out.println("[notification " + notification.getType() + "] " + notification.getContent());
        for (Consumer<Notification> listener : listeners) listener.accept(notification);
    }
}
