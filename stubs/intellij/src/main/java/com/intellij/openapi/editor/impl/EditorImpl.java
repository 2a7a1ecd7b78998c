// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import java.awt.Font;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/** An editor on a Swing text area inside a scroll pane. */
public class EditorImpl implements Editor {
    private final Document document;
    private final Project project;
    private final boolean viewer;
    private final InlayModel inlayModel = new InlayModel(this);
    private final EditorComponentImpl contentComponent;
    private final JScrollPane component;
    private final CaretModel caretModel;
    private final SelectionModel selectionModel;

    public EditorImpl(Document document, Project project, boolean viewer) {
        this.document = document;
        this.project = project;
        this.viewer = viewer;
        this.contentComponent = new EditorComponentImpl(this);
        // In this stub the font is always a plain 13-point monospaced font, whereas the IntelliJ
        // editor takes its font and size from the editor colour scheme.
        this.contentComponent.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.component = new JScrollPane(contentComponent);
        this.caretModel = new CaretModel(contentComponent);
        this.selectionModel = new SelectionModel(contentComponent);
    }

    public Document getDocument() {
        return document;
    }

    public CaretModel getCaretModel() {
        return caretModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public InlayModel getInlayModel() {
        return inlayModel;
    }

    public JComponent getComponent() {
        return component;
    }

    public EditorComponentImpl getContentComponent() {
        return contentComponent;
    }

    public Project getProject() {
        return project;
    }

    public boolean isViewer() {
        return viewer;
    }

    public void setFontSize(int fontSize) {
        contentComponent.setFont(contentComponent.getFont().deriveFont((float) fontSize));
    }
}
