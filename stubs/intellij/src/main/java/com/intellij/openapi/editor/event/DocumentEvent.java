// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

/** One change of a document: at an offset, the old fragment became the new one. */
public class DocumentEvent {
    private final Document document;
    private final int offset;
    private final CharSequence oldFragment;
    private final CharSequence newFragment;

    public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
        this.document = document;
        this.offset = offset;
        this.oldFragment = oldFragment;
        this.newFragment = newFragment;
    }

    public Document getDocument() {
        return document;
    }

    public int getOffset() {
        return offset;
    }

    public CharSequence getOldFragment() {
        return oldFragment;
    }

    public CharSequence getNewFragment() {
        return newFragment;
    }

    public int getOldLength() {
        return oldFragment.length();
    }

    public int getNewLength() {
        return newFragment.length();
    }
}
