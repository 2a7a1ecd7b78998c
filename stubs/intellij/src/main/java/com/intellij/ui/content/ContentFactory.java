// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Creates tool window contents. */
public class ContentFactory {
    private static final ContentFactory instance = new ContentFactory();

    public static ContentFactory getInstance() {
        return instance;
    }

    /**
     * isLockable is ignored here, while in IntelliJ it decides whether the tab can be pinned.
     */
    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component, displayName);
    }
}
