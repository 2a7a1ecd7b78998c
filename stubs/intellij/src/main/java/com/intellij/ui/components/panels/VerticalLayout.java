// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/** Lays the children out top to bottom at their preferred heights, each as wide as the container. */
public class VerticalLayout implements LayoutManager {
    private final int gap;

    public VerticalLayout(int gap) {
        this.gap = gap;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = 0;
        for (Component child : parent.getComponents()) {
            if (!child.isVisible()) continue;
            Dimension size = child.getPreferredSize();
            width = Math.max(width, size.width);
            height += size.height + gap;
        }
        return new Dimension(width + insets.left + insets.right, Math.max(0, height - gap) + insets.top + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component child : parent.getComponents()) {
            if (!child.isVisible()) continue;
            int height = child.getPreferredSize().height;
            child.setBounds(insets.left, y, width, height);
            y += height + gap;
        }
    }
}
