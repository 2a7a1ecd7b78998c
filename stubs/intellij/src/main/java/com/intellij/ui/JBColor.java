// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui;

import java.awt.Color;

/** A colour; the plug-ins use the constants it inherits from Color. */
public class JBColor extends Color {
    public JBColor(int rgb, int darkRgb) {
        // darkRgb is ignored here, while IntelliJ shows it under dark themes.
        super(rgb);
    }
}
