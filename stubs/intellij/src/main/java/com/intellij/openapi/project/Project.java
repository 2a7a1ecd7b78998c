// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.project;

/** An open project. */
public interface Project {
    String getName();

    boolean isDisposed();
}
