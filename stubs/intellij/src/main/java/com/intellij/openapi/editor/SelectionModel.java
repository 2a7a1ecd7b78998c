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

    public String getSelectedText() {
        return component.getSelectedText();
    }
}
