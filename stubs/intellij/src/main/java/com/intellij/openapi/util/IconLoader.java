// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.util;

import com.intellij.util.ui.UIUtil;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads an icon from the class path of the given class; under a dark theme its _dark variant, where there is one. */
public final class IconLoader {
    private IconLoader() {
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        URL dark = UIUtil.isUnderDarcula() ? aClass.getResource(path.replaceFirst("\\.(\\w+)$", "_dark.$1")) : null;
        URL url = dark != null ? dark : aClass.getResource(path);
        if (url == null) {
            throw new IllegalStateException("Icon cannot be found in '" + path + "'");
        }
        return new ImageIcon(url);
    }
}
