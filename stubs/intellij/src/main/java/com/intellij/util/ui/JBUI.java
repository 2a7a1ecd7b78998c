// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.util.ui;

import java.awt.Insets;

/** Sizes of the UI. */
public class JBUI {
    /**
     * Unlike IntelliJ, which scales insets for the screen, this stub uses the value as plain
     * pixels.
     */
    public static Insets insets(int all) {
        return new Insets(all, all, all, all);
    }
}
