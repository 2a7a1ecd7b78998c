// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.wm;

/** The status bar of a project window; a widget asks it to redraw itself. */
public interface StatusBar {
    void updateWidget(String widgetId);
}
