// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.util;

/** Takes one value. */
public interface Consumer<T> {
    void consume(T t);
}
