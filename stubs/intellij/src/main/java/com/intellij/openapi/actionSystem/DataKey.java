// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.actionSystem;

/** A typed key of a data context. */
public final class DataKey<T> {
    private final String name;

    private DataKey(String name) {
        this.name = name;
    }

    /**
     * Each call makes a new key, unlike IntelliJ, which keeps one key per name.
     */
    public static <T> DataKey<T> create(String name) {
        return new DataKey<>(name);
    }

    public String getName() {
        return name;
    }
}
