// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

/** A view of a document with a caret, a selection and inlays. */
public interface Editor {
    Document getDocument();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    InlayModel getInlayModel();

    /** The whole editor, with its scroll bars. */
    JComponent getComponent();

    /** The component that shows the text and takes the keys. */
    JComponent getContentComponent();

    Project getProject();
}
