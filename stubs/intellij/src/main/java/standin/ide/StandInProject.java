// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package standin.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** The project that the launcher opens: the folder of the file that it was given. */
public class StandInProject implements Project {
    private static volatile StandInProject current;
    private final String basePath;

    public StandInProject(String basePath) {
        this.basePath = basePath;
        current = this;
    }

    /** The project that was opened last. */
    public static StandInProject current() {
        return current;
    }

    public String getName() {
        return new java.io.File(basePath).getName();
    }

    public boolean isDisposed() {
        return false;
    }

    /** What an action or the focus sees: the project, its selected editor and that editor's file. */
    public static DataContext dataContext(Project project) {
        // Only PROJECT, EDITOR and PSI_FILE are answered here. Other keys, such as VIRTUAL_FILE,
        // give null, unlike in the IDE.
        return new DataContext() {
            @SuppressWarnings("unchecked")
            public <T> T getData(DataKey<T> key) {
                if (project == null) return null;
                if (key == CommonDataKeys.PROJECT) return (T) project;
                FileEditor selected = FileEditorManager.getInstance(project).getSelectedEditor();
                if (selected == null) return null;
                Editor editor = selected.getEditor();
                if (key == CommonDataKeys.EDITOR) return (T) editor;
                if (key == CommonDataKeys.PSI_FILE) return (T) new PsiFile(selected.getFile());
                return null;
            }
        };
    }
}
