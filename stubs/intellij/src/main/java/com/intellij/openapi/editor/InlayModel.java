// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The inlays of one editor. */
public class InlayModel {
    private final Editor editor;
    private final List<Inlay> inlays = new CopyOnWriteArrayList<>();

    public InlayModel(Editor editor) {
        this.editor = editor;
    }

    public Inlay addInlineElement(int offset, EditorCustomElementRenderer renderer) {
        Inlay inlay = new Inlay(editor, offset, renderer);
        inlays.add(inlay);
        editor.getContentComponent().repaint();
        return inlay;
    }

    public List<Inlay> getInlineElementsInRange(int startOffset, int endOffset) {
        // Kept in the order they were added here, while IntelliJ sorts them by offset.
        List<Inlay> found = new ArrayList<>();
        for (Inlay inlay : inlays) {
            if (inlay.getOffset() >= startOffset && inlay.getOffset() <= endOffset) found.add(inlay);
        }
        return found;
    }

    void remove(Inlay inlay) {
        inlays.remove(inlay);
    }
}
