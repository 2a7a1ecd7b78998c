// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Draws an inlay: an element shown inside the text that is not part of it. */
public interface EditorCustomElementRenderer {
    int calcWidthInPixels(Inlay inlay);

    void paint(Inlay inlay, Graphics g, Rectangle targetRegion, TextAttributes textAttributes);
}
