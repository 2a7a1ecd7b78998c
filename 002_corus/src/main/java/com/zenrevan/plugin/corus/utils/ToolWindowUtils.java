/*
 * Opens the tool window registered under the id "Corus" and scales the font of a card panel in
 * steps. Clicking either icon label that addZoomButtons adds calls zoom. zoom changes the panel
 * font by three points, passes the same step to the Globals singleton, then walks the panel's
 * children with updateFontSize. Plain text components get the derived font, HTML panes have their
 * inline font-size rules rewritten to the Globals value, and code editors get the new point size.
 */
package com.zenrevan.plugin.corus.utils;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.components.JBTextArea;
import com.zenrevan.plugin.corus.configs.Globals;
import com.zenrevan.plugin.corus.notifications.Notifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ToolWindowUtils {
    /**
     * If the manager has no tool window with that id, requireNonNull throws and the catch shows a
     * notification instead of letting the exception escape.
     */
    public static void show(Project project) {
        try {
            ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
            ToolWindow toolWindow = toolWindowManager.getToolWindow("Corus");
            Objects.requireNonNull(toolWindow).show();
        } catch (NullPointerException e) {
            Notifier.showMessage(project, "Coding \ufffd\ub30b\ufffd\uc422\ufffd\ub8c4\ufffd\uc2a6\u745c\ufffd \uf9e1\uc5a0\uc4e3 \ufffd\ub2d4 \ufffd\ubfbe\ufffd\ub4bf\ufffd\ub572\ufffd\ub58e.", true);
        }
    }

    public static void addZoomButtons(JPanel card, JPanel cardPanel) {
        // The three arrays are parallel: index 0 is zoom in (true) and index 1 is zoom out
        // (false), so they must keep the same length and order.
        Icon[]    icons      = new Icon[]   {AllIcons.Graph.ZoomIn, AllIcons.Graph.ZoomOut};
        String[]  toolTips   = new String[] {"font-size UP", "font-size DOWN"};
        boolean[] zoomActions = new boolean[]{true, false};

        for (int i = 0; i < icons.length; i++) {
            JLabel iconLabel = new JLabel(icons[i]);
            iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            iconLabel.setToolTipText(toolTips[i]);

            // The loop variable is copied into a final local so the anonymous listener can capture
            // it, giving each listener its own index.
            final int finalI = i;
            iconLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    zoom(zoomActions[finalI], cardPanel);
                }
            });

            // Labels are added to card while zoom acts on cardPanel, so the buttons can sit
            // outside the panel they resize.
            card.add(iconLabel);
        }
    }

    private static void zoom(boolean plus, JPanel cardPanel) {
        int scale = 3;

        Font currentFont = cardPanel.getFont();
        int currentFontSize = currentFont.getSize();
        // Example: a 12 pt panel font becomes 15 on plus and 9 on minus.
        int newFontSize = plus ? currentFontSize + scale : currentFontSize - scale;

        // Globals receives only the signed step, +3 or -3, not the new size. updateFontSize later
        // reads Globals.fontSize for HTML panes, so this call must come before it.
        Globals.getInstance().setFontSize(plus ? scale : -scale);

        Font newFont = currentFont.deriveFont((float) newFontSize);
        cardPanel.setFont(newFont);

        // Recursively update font size for all child components
        updateFontSize(cardPanel, newFont);

        cardPanel.repaint();
    }

    /**
     * Recursion stops at each matched component: a text area, label, checkbox, HTML pane or editor
     * component gets the change, but its own children are not visited. Only other containers are
     * descended into, and a component that is not a Container yields nothing.
     */
    public static void updateFontSize(Component component, Font newFont) {
        if (component instanceof Container container) {
            for (Component comp : container.getComponents()) {

                if (      comp instanceof JBTextArea
                        || comp instanceof JLabel
                        || comp instanceof JCheckBox ){
                    comp.setFont(newFont);
                }

                // Rewrite inline CSS font sizes in the HTML to the globally managed font size
                else if (comp instanceof JEditorPane editorPane){
                    // Only the exact form "font-size: Npx;" matches; other spellings or units are
                    // left as they are. For example, with Globals.fontSize at 15, "font-size:
                    // 12px;" becomes "font-size: 15px;". The pane text is set again even when
                    // nothing matched.
                    Pattern pattern = Pattern.compile("font-size: (\\d+)px;");
                    Matcher matcher = pattern.matcher(editorPane.getText());

                    StringBuilder output = new StringBuilder();
                    while (matcher.find()) {
                        String replacement = "font-size: " + Globals.getInstance().fontSize + "px;";
                        matcher.appendReplacement(output, replacement);
                    }
                    matcher.appendTail(output);
                    editorPane.setText(output.toString());
                }

                // Code editor areas
                else if (comp instanceof EditorComponentImpl editorComponent){
                    // The editor gets the integer point size of the derived font.
                    editorComponent.getEditor().setFontSize(newFont.getSize());
                }

                else {
                    updateFontSize(comp, newFont);
                }
            }
        }
    }

}
