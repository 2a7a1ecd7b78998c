// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.application;

/** Holds the one application. */
public class ApplicationManager {
    private static final Application application = new Application();

    public static Application getApplication() {
        return application;
    }
}
