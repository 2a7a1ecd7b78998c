/*
 * Action that calls setAllSuggestion on the shared editor listener.
 */
package com.zenrevan.plugin.corus.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public class TabAction extends AnAction {
    CorusEditorFactoryListener listener = CorusEditorFactoryListener.getInstance();

    @Override
    public void update(AnActionEvent e) {
        // An empty suggestion disables the action, so it can only be invoked while there is
        // something to apply.
        e.getPresentation().setEnabled(!listener.getSuggestion().isEmpty());
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        listener.setAllSuggestion();
    }
}
