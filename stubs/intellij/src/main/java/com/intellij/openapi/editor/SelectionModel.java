// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.impl.EditorComponentImpl;

/** The selection of an editor; setting it leaves the caret at its end. */
public class SelectionModel {
    private final EditorComponentImpl component;

    public SelectionModel(EditorComponentImpl component) {
        this.component = component;
    }

    public void setSelection(int startOffset, int endOffset) {
        component.select(startOffset, endOffset);
    }

    public void removeSelection() {
        component.select(component.getCaretPosition(), component.getCaretPosition());
    }

    public boolean hasSelection() {
        return component.getSelectionStart() != component.getSelectionEnd();
    }

    public String getSelectedText() {
        return component.getSelectedText();
    }

    public int getSelectionStart() {
        return component.getSelectionStart();
    }

    public int getSelectionEnd() {
        return component.getSelectionEnd();
    }
}
