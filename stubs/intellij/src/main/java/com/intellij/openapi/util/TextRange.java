// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.util;

/** A range of offsets in a text, start inclusive, end exclusive. */
public class TextRange {
    private final int startOffset;
    private final int endOffset;

    public TextRange(int startOffset, int endOffset) {
        if (startOffset > endOffset || startOffset < 0) {
            throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
        }
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
