// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.components;

import java.awt.Component;
import javax.swing.JScrollPane;

/** A scroll pane. */
public class JBScrollPane extends JScrollPane {
    public JBScrollPane() {
    }

    public JBScrollPane(Component view) {
        super(view);
    }
}
