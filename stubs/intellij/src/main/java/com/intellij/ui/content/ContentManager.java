// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/** The contents of a tool window, shown as tabs. */
public class ContentManager {
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Content> contents = new ArrayList<>();

    public void addContent(Content content) {
        contents.add(content);
        tabs.addTab(content.getDisplayName(), content.getComponent());
    }

    public void setSelectedContent(Content content) {
        int index = contents.indexOf(content);
        if (index >= 0) tabs.setSelectedIndex(index);
    }

    public Content getSelectedContent() {
        int index = tabs.getSelectedIndex();
        return index < 0 ? null : contents.get(index);
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public JComponent getComponent() {
        return tabs;
    }
}
