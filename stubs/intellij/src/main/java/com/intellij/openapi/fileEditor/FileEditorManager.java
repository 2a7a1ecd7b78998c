// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.AlreadyDisposedException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The files open in a project's editor area; the last one opened is the selected one. */
public class FileEditorManager {
    private static final Map<Project, FileEditorManager> instances = new ConcurrentHashMap<>();
    private final Project project;
    private FileEditor selected;

    private FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        if (project == null) throw new NullPointerException("project");
        if (project.isDisposed()) throw new AlreadyDisposedException("Already disposed: " + project.getName());
        return instances.computeIfAbsent(project, FileEditorManager::new);
    }

    /** Opens a file in a new text editor and selects it. */
    public FileEditor openFile(VirtualFile file) throws IOException {
        // Always read as UTF-8, with a new editor on each call, while IntelliJ uses the file's
        // charset and reuses an open editor.
        String text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        Editor editor = EditorFactory.getInstance().createEditor(
                EditorFactory.getInstance().createDocument(text), project, file, false);
        selected = new FileEditor(file, editor);
        return selected;
    }

    public FileEditor getSelectedEditor() {
        return selected;
    }

    public Editor getSelectedTextEditor() {
        return selected == null ? null : selected.getEditor();
    }
}
