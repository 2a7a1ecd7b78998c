// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file or folder of the local file system. */
public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    /** The child of that name, or null when there is none. */
    public VirtualFile findChild(String name) {
        File child = new File(file, name);
        return child.exists() ? new VirtualFile(child) : null;
    }

    /** Creates an empty file in this folder; refuses a name that exists. */
    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        if (name.isEmpty() || name.contains("/")) throw new IOException("Invalid file name: '" + name + "'");
        File child = new File(file, name);
        if (child.exists()) throw new IOException("File '" + child.getPath() + "' already exists");
        if (!child.createNewFile()) throw new IOException("Cannot create " + child.getPath());
        return new VirtualFile(child);
    }

    public void delete(Object requestor) throws IOException {
        Files.delete(file.toPath());
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
