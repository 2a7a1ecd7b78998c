// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Fills a tool window with its contents when the tool window is created. */
public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
