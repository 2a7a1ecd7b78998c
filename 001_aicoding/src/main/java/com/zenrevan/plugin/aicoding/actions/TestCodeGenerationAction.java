/*
 * Lets the user request test-code generation for the code in the current editor. update enables
 * the action only when an editor is present, and actionPerformed records the project, opens the
 * tool window and sends a TestCodeGen request to its coding panel.
 */
package com.zenrevan.plugin.aicoding.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.configs.Types;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;
import com.zenrevan.plugin.aicoding.utils.ToolWindowUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class TestCodeGenerationAction extends AnAction {

    @Override
    public void update(@NotNull AnActionEvent actionEvent) {
        Editor editor = actionEvent.getData(CommonDataKeys.EDITOR);
        actionEvent.getPresentation().setEnabled(editor != null);
    }

    public void actionPerformed(AnActionEvent actionEvent) {
        Editor editor = actionEvent.getRequiredData(CommonDataKeys.EDITOR);
        // The project is stored in Globals before the window opens, so later code reading
        // Globals.project sees the one this action ran in.
        Globals.getInstance().setProject(Objects.requireNonNull(actionEvent.getProject()));
        ToolWindowUtils.show();
        AICodingWindow aiCodingWindow = AICodingWindow.getInstance();
        // If no window instance exists, the request is dropped without any message.
        if (aiCodingWindow != null)
            aiCodingWindow.codingWindow.action(Types.ACTION.TestCodeGen, editor, "", "");
    }
}
