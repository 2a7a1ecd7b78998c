// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tool windows of a project, by id. */
public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> instances = new ConcurrentHashMap<>();
    private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

    public static ToolWindowManager getInstance(Project project) {
        return instances.computeIfAbsent(project, p -> new ToolWindowManager());
    }

    public ToolWindow getToolWindow(String id) {
        return toolWindows.get(id);
    }

    public ToolWindow registerToolWindow(String id) {
        return toolWindows.computeIfAbsent(id, key -> new ToolWindow());
    }
}
