/*
 * The platform reads getIcon() and getTooltipText() whenever the widget is redrawn, and the icon
 * choice comes straight from Globals. updateIcon() is the refresh entry point: it starts or stops
 * a Swing timer that advances the spinner frame. It then asks the status bar to redraw, so the
 * icon follows the processing flag without polling.
 */
package com.zenrevan.plugin.aicoding.widgets;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.util.Consumer;
import com.zenrevan.plugin.aicoding.configs.Configs;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.configs.Messages;
import com.zenrevan.plugin.aicoding.utils.UIUtils;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * Status bar icon of auto completion: on, off, or backend unreachable, and the spinner frames
 * while a completion runs. A click toggles auto completion.
 */
public class AICodingStatusBarWidget implements StatusBarWidget, StatusBarWidget.IconPresentation {
    private final Project project;
    /**
     * Stays null until install() runs, so every redraw call is guarded.
     */
    private StatusBar statusBar;
    /**
     * Non-null exactly while the spinner runs, which stops a second timer from being started.
     */
    private Timer spinnerTimer;
    /**
     * Index into UIUtils.spinnerIcon, kept in range by the modulo step in the timer.
     */
    private int frameIndex = 0;

    public AICodingStatusBarWidget(Project project) {
        this.project = project;
    }

    @NotNull
    @Override
    public String ID() {
        return Configs.WIDGET_ID;
    }

    @Override
    public WidgetPresentation getPresentation() {
        return this;
    }

    @Override
    public void install(@NotNull StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    /**
     * Unreachable comes first, then the spinner, then the on / off state.
     */
    @Override
    public Icon getIcon() {
        Globals globals = Globals.getInstance();
        if (!globals.isHealthy) return UIUtils.getUnhealthyIcon();
        if (globals.spinnerOn()) return UIUtils.spinnerIcon[frameIndex];
        return globals.autoCodeCompletion ? UIUtils.getAutoOnIcon() : UIUtils.getAutoOffIcon();
    }

    @Override
    public String getTooltipText() {
        Globals globals = Globals.getInstance();
        if (!globals.isHealthy) return Messages.SYSTEM_UNHEALTHY_MESSAGE;
        return globals.autoCodeCompletion ? Messages.AUTO_CODE_RECOMMENDATION_ON_MESSAGE : Messages.AUTO_CODE_RECOMMENDATION_OFF_MESSAGE;
    }

    @Override
    public Consumer<MouseEvent> getClickConsumer() {
        // The click only flips the flag in Globals; the widget itself stores no on or off state.
        return e -> Globals.getInstance().setAutoCodeCompletionToggle();
    }

    /**
     * Starts the spinner frames while spinnerOn() holds, stops them otherwise, and redraws.
     */
    public void updateIcon() {
        // Callers can be on any thread, and the Swing timer and status bar must be touched on the
        // UI thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (Globals.getInstance().spinnerOn()) {
                if (spinnerTimer == null) {
                    spinnerTimer = new Timer(Configs.SPINNER_SPEED, e -> {
                        // With n frames, frame n - 1 wraps back to 0, so the animation loops for
                        // as long as processing lasts.
                        frameIndex = (frameIndex + 1) % UIUtils.spinnerIcon.length;
                        if (statusBar != null) statusBar.updateWidget(ID());
                    });
                    spinnerTimer.start();
                }
            } else if (spinnerTimer != null) {
                spinnerTimer.stop();
                // Dropping the timer lets the next spin create a new one. frameIndex is not reset,
                // so the next spin resumes at the last frame shown.
                spinnerTimer = null;
            }
            // This redraw also shows the plain on or off icon once the spinner has stopped.
            if (statusBar != null) statusBar.updateWidget(ID());
        });
    }

    @Override
    public void dispose() {
        // Stops the spinner timer so it no longer fires redraws.
        if (spinnerTimer != null) spinnerTimer.stop();
    }
}
