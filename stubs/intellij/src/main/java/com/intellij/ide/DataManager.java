// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.AsyncResult;
import standin.ide.StandInProject;

/** Gives the data context of what has the focus: the open project and its selected editor. */
public class DataManager {
    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public AsyncResult<DataContext> getDataContextFromFocus() {
        return new AsyncResult<>(StandInProject.dataContext(StandInProject.current()));
    }
}
