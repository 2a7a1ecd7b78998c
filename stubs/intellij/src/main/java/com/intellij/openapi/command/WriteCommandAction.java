// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/** Runs a document change as one command. */
public class WriteCommandAction {
    /**
     * Unlike IntelliJ, no undoable command is recorded, and the project is ignored.
     */
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        ApplicationManager.getApplication().runWriteAction(runnable);
    }
}
