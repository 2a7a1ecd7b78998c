// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

/** An editor whose font size can be set. */
public interface EditorEx extends Editor {
    void setFontSize(int fontSize);
}
