// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates documents and editors, keeps each editor until it is released, and tells its listeners
 * of every editor created.
 */
public class EditorFactory {
    private static final EditorFactory instance = new EditorFactory();
    private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() {
        return instance;
    }

    public Document createDocument(CharSequence text) {
        return new Document(text);
    }

    public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer) {
        EditorImpl editor = new EditorImpl(document, project, isViewer);
        editors.add(editor);
        for (EditorFactoryListener listener : listeners) {
            listener.editorCreated(new EditorFactoryEvent(editor));
        }
        return editor;
    }

    public void releaseEditor(Editor editor) {
        // Only forgets the editor here; IntelliJ also disposes it and tells its listeners of the
        // release.
        editors.remove(editor);
    }

    /** The editors created and not yet released. */
    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    public void addEditorFactoryListener(EditorFactoryListener listener) {
        listeners.add(listener);
    }
}
