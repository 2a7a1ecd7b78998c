// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.serviceContainer;

/** Thrown on use of a project or service that is already disposed. */
public class AlreadyDisposedException extends RuntimeException {
    public AlreadyDisposedException(String message) {
        super(message);
    }
}
