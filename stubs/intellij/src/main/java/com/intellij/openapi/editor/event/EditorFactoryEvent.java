// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

/** An editor was created. */
public class EditorFactoryEvent {
    private final Editor editor;

    public EditorFactoryEvent(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
