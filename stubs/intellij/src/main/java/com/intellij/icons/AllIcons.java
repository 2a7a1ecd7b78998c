// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/** The platform icons that the plug-ins use, drawn as plain shapes. */
public final class AllIcons {
    private AllIcons() {
    }

    /** A 16x16 icon that draws a label, so each icon is told apart by its text. */
    static Icon shape(String text, Color color) {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(color);
                g.drawRect(x, y, 15, 15);
                g.drawString(text, x + 2, y + 12);
            }

            public int getIconWidth() {
                return 16;
            }

            public int getIconHeight() {
                return 16;
            }

            public String toString() {
                return text;
            }
        };
    }

    public static final class Graph {
        public static final Icon ZoomIn = shape("+", Color.GRAY);
        public static final Icon ZoomOut = shape("-", Color.GRAY);
    }

    public static final class Nodes {
        public static final Icon HomeFolder = shape("H", Color.GRAY);
    }

    public static final class General {
        public static final Icon InspectionsOK = shape("v", new Color(0, 140, 0));
    }

    public static final class Process {
        public static final Icon Step_1 = shape("1", Color.GRAY);
        public static final Icon Step_2 = shape("2", Color.GRAY);
        public static final Icon Step_3 = shape("3", Color.GRAY);
        public static final Icon Step_4 = shape("4", Color.GRAY);
        public static final Icon Step_5 = shape("5", Color.GRAY);
        public static final Icon Step_6 = shape("6", Color.GRAY);
        public static final Icon Step_7 = shape("7", Color.GRAY);
        public static final Icon Step_8 = shape("8", Color.GRAY);
    }
}
