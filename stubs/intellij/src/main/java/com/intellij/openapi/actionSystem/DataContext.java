// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.actionSystem;

/** Answers data by key, or null when it has none. */
public interface DataContext {
    <T> T getData(DataKey<T> key);
}
