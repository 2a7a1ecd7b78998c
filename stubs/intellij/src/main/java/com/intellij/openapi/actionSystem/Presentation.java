// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;

/** How an action shows: text, icon, enabled state and client properties. */
public class Presentation {
    private String text;
    private Icon icon;
    private boolean enabled = true;
    private final Map<String, Object> clientProperties = new HashMap<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void putClientProperty(String key, Object value) {
        if (value == null) clientProperties.remove(key);
        else clientProperties.put(key, value);
    }

    public Object getClientProperty(String key) {
        return clientProperties.get(key);
    }
}
