// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

/** An open file in the editor area, shown by a text editor. */
public class FileEditor {
    private final VirtualFile file;
    private final Editor editor;

    public FileEditor(VirtualFile file, Editor editor) {
        this.file = file;
        this.editor = editor;
    }

    public VirtualFile getFile() {
        return file;
    }

    public Editor getEditor() {
        return editor;
    }
}
