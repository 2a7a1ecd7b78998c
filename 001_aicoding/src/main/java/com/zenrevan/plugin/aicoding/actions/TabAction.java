package com.zenrevan.plugin.aicoding.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Tab accepts the whole suggestion shown in the editor; without one the action is disabled and
 * the key types as usual.
 */
public class TabAction extends AnAction {
    /**
     * Taken once, when the action is created; it is null if no listener has been built by then.
     */
    AICodingEditorFactoryListener listener = AICodingEditorFactoryListener.getInstance();

    @Override
    public void update(@NotNull AnActionEvent e) {
        // When disabled, Tab keeps its usual editor behaviour.
        e.getPresentation().setEnabled(!listener.getSuggestion().isEmpty());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        listener.setAllSuggestion();
    }
}
