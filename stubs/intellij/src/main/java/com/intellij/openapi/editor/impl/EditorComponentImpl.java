// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

/**
 * The text component of an editor. It draws the editor's inlays over the text, and runs the
 * actions bound to keys: a key whose action ran is not typed into the text, one whose action
 * declined goes on as typing.
 */
public class EditorComponentImpl extends JTextArea {
    private final EditorImpl editor;
    private final Map<KeyStroke, BooleanSupplier> keyActions = new ConcurrentHashMap<>();
    private boolean swallowTyped;

    public EditorComponentImpl(EditorImpl editor) {
        super(editor.getDocument().getSwingDocument());
        this.editor = editor;
        setTabSize(4);
    }

    public EditorImpl getEditor() {
        return editor;
    }

    /** Binds a key: the supplier runs the action and says whether it ran. */
    public void addKeyAction(KeyStroke keyStroke, BooleanSupplier action) {
        keyActions.put(keyStroke, action);
    }

    @Override
    public boolean isEditable() {
        return super.isEditable() && (editor == null || !editor.isViewer() && editor.getDocument().isWritable());
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            swallowTyped = false;
            BooleanSupplier action = keyActions.get(KeyStroke.getKeyStrokeForEvent(e));
            if (action != null && action.getAsBoolean()) {
                swallowTyped = true;
                e.consume();
                return;
            }
        } else if (e.getID() == KeyEvent.KEY_TYPED && swallowTyped) {
            swallowTyped = false;
            e.consume();
            return;
        }
        super.processKeyEvent(e);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (Inlay inlay : editor.getInlayModel().getInlineElementsInRange(0, getDocument().getLength())) {
            try {
                Rectangle2D at = modelToView2D(inlay.getOffset());
                if (at == null) continue;
                // Drawn over the text at its offset, while IntelliJ makes room for the inlay and
                // shifts the text after it.
                Rectangle target = new Rectangle((int) at.getX(), (int) at.getY(),
                        inlay.getRenderer().calcWidthInPixels(inlay), (int) at.getHeight());
                inlay.getRenderer().paint(inlay, g, target, new TextAttributes());
            } catch (BadLocationException ignored) {
                // the inlay's offset is outside the text now; it is not drawn
            }
        }
    }
}
