// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.application;

import java.lang.reflect.InvocationTargetException;
import javax.swing.SwingUtilities;

/** The running application: its UI thread is Swing's event dispatch thread. */
public class Application {
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /** Runs a change of documents or files on the UI thread, waiting for it to end. */
    public void runWriteAction(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        }
    }
}
