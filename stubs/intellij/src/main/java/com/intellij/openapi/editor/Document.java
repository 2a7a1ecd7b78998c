// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The text of a file or a view. It is kept in a Swing document, so the editors that show it and
 * the calls below change the same text, and every change, typed or called, reaches the listeners.
 */
public class Document {
    private final PlainDocument content = new PlainDocument();
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private boolean readOnly;

    public Document(CharSequence text) {
        try {
            content.insertString(0, text.toString(), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        content.addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                fire();
            }

            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                fire();
            }

            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
    }

    private void fire() {
        // The event is empty here, unlike IntelliJ's, which holds the changed range and text.
        DocumentEvent event = new DocumentEvent();
        for (DocumentListener listener : listeners) {
            listener.documentChanged(event);
        }
    }

    /** The Swing document behind this one, for the stand-in's editor component. */
    public PlainDocument getSwingDocument() {
        return content;
    }

    public String getText() {
        return getText(new TextRange(0, getTextLength()));
    }

    public String getText(TextRange range) {
        try {
            return content.getText(range.getStartOffset(), range.getEndOffset() - range.getStartOffset());
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public int getTextLength() {
        return content.getLength();
    }

    public void insertString(int offset, CharSequence s) {
        replaceString(offset, offset, s);
    }

    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        try {
            // Writes even when read-only, unlike IntelliJ, which throws. Swing replaces by
            // removal, then insertion, so listeners may be told twice.
            content.replace(startOffset, endOffset - startOffset, s.toString(), null);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public void setText(CharSequence text) {
        replaceString(0, getTextLength(), text);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isWritable() {
        return !readOnly;
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }
}
