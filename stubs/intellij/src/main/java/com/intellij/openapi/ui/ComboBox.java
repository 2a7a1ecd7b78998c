// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

/** A combo box. */
public class ComboBox<E> extends JComboBox<E> {
}
