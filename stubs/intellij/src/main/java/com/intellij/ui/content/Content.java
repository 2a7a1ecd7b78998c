// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** One tab of a tool window. */
public class Content {
    private final JComponent component;
    private final String displayName;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }
}
