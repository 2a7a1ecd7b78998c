// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.wm;

import com.intellij.util.Consumer;
import java.awt.event.MouseEvent;
import javax.swing.Icon;

/** A widget of the status bar; it shows through its presentation. */
public interface StatusBarWidget {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {
    }

    default void dispose() {
    }

    interface WidgetPresentation {
        String getTooltipText();

        default Consumer<MouseEvent> getClickConsumer() {
            return null;
        }
    }

    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }
}
