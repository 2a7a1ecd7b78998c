/*
 * The platform asks this factory for the status bar widget under Configs.WIDGET_ID. The factory
 * offers the widget on every project and status bar. createWidget() registers each new widget with
 * Globals before returning it, so Globals can call updateIcon() on it.
 */
package com.zenrevan.plugin.aicoding.widgets;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the status bar widget and hands it to Globals, which refreshes it.
 */
public class AICodingStatusBarWidgetFactory implements StatusBarWidgetFactory {

    @NotNull
    @Override
    public String getId() {
        return Configs.WIDGET_ID;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return Configs.WIDGET_DISPLAY_NAME;
    }

    @Override
    public boolean isAvailable(@NotNull Project project) {
        // Offered on every project, with no precondition.
        return true;
    }

    @NotNull
    @Override
    public StatusBarWidget createWidget(@NotNull Project project) {
        AICodingStatusBarWidget widget = new AICodingStatusBarWidget(project);
        // Globals can reach the widget before the status bar installs it; the widget's null check
        // on statusBar covers that window.
        Globals.getInstance().setAICodingStatusBarWidget(widget);
        return widget;
    }

    @Override
    public void disposeWidget(@NotNull StatusBarWidget widget) {
    }

    @Override
    public boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
        // Also allowed on every status bar.
        return true;
    }
}
