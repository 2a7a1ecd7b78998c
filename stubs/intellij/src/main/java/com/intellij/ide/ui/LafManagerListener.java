// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ide.ui;

import org.jetbrains.annotations.NotNull;

/** Told when the look and feel has changed. */
public interface LafManagerListener {
    /**
     * A plain string here, unlike IntelliJ, where TOPIC is a message bus Topic.
     */
    String TOPIC = "com.intellij.ide.ui.LafManagerListener";

    void lookAndFeelChanged(@NotNull LafManager source);
}
