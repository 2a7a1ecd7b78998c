// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

/** A file as the code model sees it. */
public class PsiFile {
    private final VirtualFile virtualFile;

    public PsiFile(VirtualFile virtualFile) {
        this.virtualFile = virtualFile;
    }

    public String getName() {
        return virtualFile.getName();
    }
}
