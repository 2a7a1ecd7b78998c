// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.impl.EditorComponentImpl;

/** The caret of an editor and the selection that it carries. */
public class Caret {
    private final EditorComponentImpl component;

    public Caret(EditorComponentImpl component) {
        this.component = component;
    }

    public int getOffset() {
        return component.getCaretPosition();
    }

    public void moveToOffset(int offset) {
        component.setCaretPosition(offset);
    }

    /** The selected text, or null when nothing is selected. */
    public String getSelectedText() {
        return component.getSelectedText();
    }

    public int getSelectionEnd() {
        return component.getSelectionEnd();
    }
}
