/*
 * Helpers for the plugin's tool window: bringing it to the front, adding zoom and home icon
 * buttons to a panel, and pushing a new font size through a component tree. A zoom click moves the
 * panel's font size by 3 points, passes that step to Globals, and then calls updateFontSize. That
 * method walks the tree: text areas, labels and check boxes get the derived Font; editor panes
 * have the pixel sizes in their HTML rewritten from Globals; IDE editor components get the numeric
 * size; any other component is searched recursively.
 */
package com.zenrevan.plugin.aicoding.utils;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.aicoding.configs.Globals;
import com.zenrevan.plugin.aicoding.notifications.Notifier;
import com.zenrevan.plugin.aicoding.toolwindows.AICodingWindow;
import com.zenrevan.plugin.aicoding.toolwindows.CodingWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ToolWindowUtils {

    public static void show() {
        try {
            ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(Globals.getInstance().project);
            ToolWindow toolWindow = toolWindowManager.getToolWindow("CODEV");
            // requireNonNull turns a missing "CODEV" window into the NullPointerException caught
            // below, which logs the stack trace and shows a notification.
            Objects.requireNonNull(toolWindow).show();
        } catch(NullPointerException e) {
            HttpUtils.postErrorLoggingAsync(Arrays.toString(e.getStackTrace()));
            Notifier.showMessage("Coding \ufffd\ub30b\ufffd\uc422\ufffd\ub8c4\ufffd\uc2a6\u745c\ufffd \uf9e1\uc5a0\uc4e3 \ufffd\ub2d4 \ufffd\ubfbe\ufffd\ub4bf\ufffd\ub572\ufffd\ub58e.", true);
        }
    }

    public static void addZoomButtons(JPanel card, JPanel cardPanel) {
        Icon[] icons = {AllIcons.Graph.ZoomIn, AllIcons.Graph.ZoomOut};
        String[] toolTips = {"font-size UP", "font-size DOWN"};
        boolean[] zoomActions = {true, false};  // true for zooming in, false for zooming out

        for (int i = 0; i < icons.length; i++) {
            JLabel iconLabel = new JLabel(icons[i]);
            iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            iconLabel.setToolTipText(toolTips[i]);
            // The anonymous listener can only capture an effectively final local, so the changing
            // loop index is copied for each button.
            int finalI = i;
            iconLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    zoom(zoomActions[finalI], cardPanel);  // Call zoom with the respective action
                }
            });
            card.add(iconLabel);
        }
    }

    public static void addHomeButton(JPanel card) {
        JLabel iconLabel = new JLabel(AllIcons.Nodes.HomeFolder);
        iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        iconLabel.setToolTipText("Home");
        iconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clearing all cards before setIntroMessage puts the intro into an emptied window.
                CodingWindow codingWindow = AICodingWindow.getInstance().codingWindow;
                codingWindow.clearAllCards();
                codingWindow.setIntroMessage();
            }
        });
        card.add(iconLabel);
    }

    private static void zoom(boolean plus, JPanel cardPanel) {
        int scale = 3;
        Font currentFont = cardPanel.getFont();
        int currentFontSize = currentFont.getSize();
        // Example: a 13-point panel font becomes 16 on zoom in, or 10 on zoom out.
        int newFontSize = plus ? currentFontSize + scale : currentFontSize - scale;
        // Globals receives the step of plus or minus 3, not the new size. Editor panes later read
        // Globals.fontSize, so this call has to come before updateFontSize.
        Globals.getInstance().setFontSize(plus ? scale : -scale);
        Font newFont = currentFont.deriveFont((float) newFontSize);

        cardPanel.setFont(newFont);
        updateFontSize(cardPanel, newFont);
        cardPanel.repaint();
    }

    public static void updateFontSize(Component component, Font newFont) {
        if (component instanceof Container container) {
            Component[] components = container.getComponents();

            for (Component comp : components) {
                if ((comp instanceof JBTextArea) || (comp instanceof JLabel) || (comp instanceof JCheckBox)) {
                    comp.setFont(newFont);
                } else if (comp instanceof JEditorPane editorPane) {
                    // Only the exact form "font-size: <digits>px;" with one space matches, and
                    // every match gets the same size from Globals rather than from newFont.
                    Pattern pattern = Pattern.compile("font-size: (\\d+)px;");
                    Matcher matcher = pattern.matcher(editorPane.getText());

                    StringBuilder output = new StringBuilder();
                    // appendReplacement copies the text between matches, and appendTail adds what
                    // follows the last match, so the rest of the HTML is kept as it was.
                    while (matcher.find()) {
                        String replacement = "font-size: " + Globals.getInstance().fontSize + "px;";
                        matcher.appendReplacement(output, replacement);
                    }
                    matcher.appendTail(output);
                    editorPane.setText(output.toString());
                } else if (comp instanceof EditorComponentImpl editorComponent) {
                    editorComponent.getEditor().setFontSize(newFont.getSize());
                } else {
                    // Components of the matched types above are not searched for children; only
                    // the remaining components are walked recursively.
                    updateFontSize(comp, newFont); // Recursive call for nested components
                }
            }
        }
    }

}
