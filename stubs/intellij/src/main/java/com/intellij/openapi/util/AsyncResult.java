// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.util;

/** A result that is already there. */
public class AsyncResult<T> {
    private final T result;

    public AsyncResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
