// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.actionSystem;

/** A user action: update decides whether it is enabled, actionPerformed runs it. */
public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public Presentation getTemplatePresentation() {
        return templatePresentation;
    }
}
