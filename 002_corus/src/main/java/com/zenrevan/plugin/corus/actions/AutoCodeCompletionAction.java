/*
 * Menu action that flips the shared auto-completion flag in Globals and shows its state: a check
 * icon and a "checked" client property while the flag is on, and neither while it is off.
 */
package com.zenrevan.plugin.corus.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.zenrevan.plugin.corus.configs.Globals;

import org.jetbrains.annotations.NotNull;

public class AutoCodeCompletionAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Globals.getInstance().setAutoCodeCompletionToggle();
    }

    @Override
    public void update(AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // Both branches set the icon and the property, so a presentation that is shown again loses
        // the checked look once the flag turns off.
        if (Globals.getInstance().autoCodeCompletion) {
            presentation.setIcon(AllIcons.General.InspectionsOK);
            presentation.putClientProperty("checked", Boolean.TRUE);
        } else {
            presentation.setIcon(null);
            presentation.putClientProperty("checked", null);
        }
    }
}
