// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.editor.event;

/** Told of every editor that is created. */
public interface EditorFactoryListener {
    default void editorCreated(EditorFactoryEvent event) {
    }
}
