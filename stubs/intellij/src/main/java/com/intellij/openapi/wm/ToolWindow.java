// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;

/** A tool window: its contents are tabs; show() makes it visible. */
public class ToolWindow {
    private final ContentManager contentManager = new ContentManager();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    private Icon icon;
    private boolean visible;

    public ContentManager getContentManager() {
        return contentManager;
    }

    public JComponent getComponent() {
        return contentManager.getComponent();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        visible = true;
        changed();
    }

    /** The window that holds this tool window redraws it on each change. */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void changed() {
        for (Runnable listener : changeListeners) listener.run();
    }
}
