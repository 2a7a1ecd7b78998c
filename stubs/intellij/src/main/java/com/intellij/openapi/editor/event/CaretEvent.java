// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

/** The caret of an editor has moved. */
public class CaretEvent {
    private final Editor editor;
    private final Caret caret;
    private final int oldOffset;
    private final int newOffset;

    public CaretEvent(Editor editor, Caret caret, int oldOffset, int newOffset) {
        this.editor = editor;
        this.caret = caret;
        this.oldOffset = oldOffset;
        this.newOffset = newOffset;
    }

    public Editor getEditor() {
        return editor;
    }

    public Caret getCaret() {
        return caret;
    }

    public int getOldOffset() {
        return oldOffset;
    }

    public int getNewOffset() {
        return newOffset;
    }
}
