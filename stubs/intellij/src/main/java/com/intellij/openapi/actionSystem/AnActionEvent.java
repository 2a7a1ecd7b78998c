// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** One invocation of an action: where it happened and how the action shows there. */
public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;

    public AnActionEvent(DataContext dataContext, Presentation presentation) {
        this.dataContext = dataContext;
        this.presentation = presentation;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public <T> T getRequiredData(DataKey<T> key) {
        T data = dataContext.getData(key);
        if (data == null) throw new IllegalStateException("Missing " + key.getName());
        return data;
    }

    public Project getProject() {
        return dataContext.getData(CommonDataKeys.PROJECT);
    }
}
