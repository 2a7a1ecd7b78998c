// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.components;

import javax.swing.JTextField;

/** A text field. */
public class JBTextField extends JTextField {
}
