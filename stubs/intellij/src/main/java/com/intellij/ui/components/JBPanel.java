// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.components;

import javax.swing.JPanel;

/** A panel. */
public class JBPanel<T extends JBPanel> extends JPanel {
}
