// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.components;

import javax.swing.JTextArea;

/** A text area. */
public class JBTextArea extends JTextArea {
    public JBTextArea() {
    }

    public JBTextArea(int rows, int columns) {
        super(rows, columns);
    }
}
