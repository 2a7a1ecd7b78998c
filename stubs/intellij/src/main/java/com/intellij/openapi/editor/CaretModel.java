// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The one caret of an editor; tells its listeners when the caret moves. */
public class CaretModel {
    private final Caret caret;
    private final List<CaretListener> listeners = new CopyOnWriteArrayList<>();
    private int lastOffset;

    public CaretModel(EditorComponentImpl component) {
        this.caret = new Caret(component);
        component.addCaretListener(e -> {
            int offset = e.getDot();
            if (offset == lastOffset) return;
            CaretEvent event = new CaretEvent();
            lastOffset = offset;
            for (CaretListener listener : listeners) {
                listener.caretPositionChanged(event);
            }
        });
    }

    public int getOffset() {
        return caret.getOffset();
    }

    public void moveToOffset(int offset) {
        caret.moveToOffset(offset);
    }

    public Caret getPrimaryCaret() {
        return caret;
    }

    public Caret getCurrentCaret() {
        return caret;
    }

    public void addCaretListener(CaretListener listener) {
        listeners.add(listener);
    }
}
