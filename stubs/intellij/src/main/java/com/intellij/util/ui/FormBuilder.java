// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** Builds a form: one row per call, a label beside (or above) its component. */
public class FormBuilder {
    /**
     * A plain gray label in the right column; the IDE's own addTooltip uses a smaller font and
     * indents the text, neither of which this stub does.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    private void add(JComponent component, int column, int width, int topInset, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = column == 0 && width == 1 ? 0 : 1;
        c.weighty = weighty;
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(topInset, 2, 2, 2);
        panel.add(component, c);
    }

    public FormBuilder addLabeledComponent(String label, JComponent component, int topInset, boolean labelOnTop) {
        if (labelOnTop) {
            add(new JLabel(label), 0, 2, topInset, 0);
            row++;
            add(component, 0, 2, 0, 0);
        } else {
            add(new JLabel(label), 0, 1, topInset, 0);
            add(component, 1, 1, topInset, 0);
        }
        row++;
        return this;
    }

    public FormBuilder addLabeledComponent(String label, JComponent component, int topInset) {
        return addLabeledComponent(label, component, topInset, false);
    }

    public FormBuilder addTooltip(String text) {
        JLabel tooltip = new JLabel(text);
        tooltip.setForeground(Color.GRAY);
        add(tooltip, 1, 1, 0, 0);
        row++;
        return this;
    }

    public FormBuilder addSeparator() {
        add(new JSeparator(), 0, 2, 4, 0);
        row++;
        return this;
    }

    public FormBuilder addComponent(JComponent component, int topInset) {
        add(component, 0, 2, topInset, 0);
        row++;
        return this;
    }

    public FormBuilder addComponent(JComponent component) {
        return addComponent(component, 0);
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        add(component, 0, 2, topInset, 1);
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }
}
