// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/** An element drawn at an offset of an editor; its offset follows the changes of the text. */
public class Inlay {
    private final Editor editor;
    private final EditorCustomElementRenderer renderer;
    private final Position position;
    private boolean valid = true;

    public Inlay(Editor editor, int offset, EditorCustomElementRenderer renderer) {
        this.editor = editor;
        this.renderer = renderer;
        try {
            this.position = editor.getDocument().getSwingDocument().createPosition(offset);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public Editor getEditor() {
        return editor;
    }

    public EditorCustomElementRenderer getRenderer() {
        return renderer;
    }

    public int getOffset() {
        return position.getOffset();
    }

    public void dispose() {
        if (!valid) return;
        valid = false;
        editor.getInlayModel().remove(this);
        editor.getContentComponent().repaint();
    }
}
