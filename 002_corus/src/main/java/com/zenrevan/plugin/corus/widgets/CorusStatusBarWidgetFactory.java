/*
 * Registers the status bar widget with id CorusWidget for every project and status bar. Each
 * createWidget call builds a new CorusStatusBarWidget and stores it in the Globals singleton, so
 * with several projects open the stored widget is the one created last.
 */
package com.zenrevan.plugin.corus.widgets;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.zenrevan.plugin.corus.configs.Globals;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CorusStatusBarWidgetFactory implements StatusBarWidgetFactory {

    @NonNls
    @NotNull
    @Override
    public String getId() {
        // The platform identifies the widget by this id, so it must stay stable.
        return "CorusWidget";
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return "Corus";
    }

    @Override
    public boolean isAvailable(@NotNull Project project) {
        return true;
    }

    @NotNull
    @Override
    public StatusBarWidget createWidget(@NotNull Project project) {
        CorusStatusBarWidget widget = new CorusStatusBarWidget(project);
        Globals.getInstance().setCorusStatusBarWidget(widget);

        return widget;
    }

    @Override
    public void disposeWidget(@NotNull StatusBarWidget widget) {

    }

    @Override
    public boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
        return true;
    }
}
