// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.vfs;

import java.io.File;

/** Finds files of the local file system by path. */
public class LocalFileSystem {
    private static final LocalFileSystem instance = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return instance;
    }

    /** The file at that path, or null when it does not exist. */
    public VirtualFile findFileByPath(String path) {
        File file = new File(path);
        return file.exists() ? new VirtualFile(file) : null;
    }
}
