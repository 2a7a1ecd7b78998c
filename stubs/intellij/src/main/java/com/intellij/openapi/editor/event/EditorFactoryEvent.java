// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

/** An editor was created or released. */
public class EditorFactoryEvent {
    private final EditorFactory factory;
    private final Editor editor;

    public EditorFactoryEvent(EditorFactory factory, Editor editor) {
        this.factory = factory;
        this.editor = editor;
    }

    public EditorFactory getFactory() {
        return factory;
    }

    public Editor getEditor() {
        return editor;
    }
}
