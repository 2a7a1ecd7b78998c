/*
 * Action that asks for completions on demand. It is enabled only while auto-completion is on,
 * clears any pending suggestion, then calls getCompletions on the shared editor listener.
 */
package com.zenrevan.plugin.corus.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.zenrevan.plugin.corus.configs.Globals;

import org.jetbrains.annotations.NotNull;

public class CompletionNowAction extends AnAction {
    CorusEditorFactoryListener listener = CorusEditorFactoryListener.getInstance();

    @Override
    public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(Globals.getInstance().autoCodeCompletion);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        // Deletion is skipped when the suggestion string is empty.
        if (!listener.getSuggestion().isEmpty()) {
            listener.deleteSuggestion(null);
        }
        listener.getCompletions();
    }
}
