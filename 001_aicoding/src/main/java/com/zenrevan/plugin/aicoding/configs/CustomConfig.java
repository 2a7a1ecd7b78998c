/*
 * Holds three settings profiles, main, sub and custom, plus a mode naming the active one.
 * toJSONString nests each profile's own JSON under its key.
 */
package com.zenrevan.plugin.aicoding.configs;

public class CustomConfig {
    String mode = "main";
    ConfigEntry main = new ConfigEntry();
    ConfigEntry sub = new ConfigEntry();
    ConfigEntry custom = new ConfigEntry();

    /**
     * Any mode other than "sub" or "custom", including unknown text, selects main.
     */
    public ConfigEntry mode() {
        return mode.equals("sub") ? sub : (
                mode.equals("custom") ? custom : main
        );
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setMain(ConfigEntry main) {
        this.main = main;
    }

    public void setSub(ConfigEntry sub) {
        this.sub = sub;
    }

    public void setCustom(ConfigEntry custom) {
        this.custom = custom;
    }

    /**
     * The mode value is inserted between quotes exactly as stored.
     */
    public String toJSONString() {
        return "{\n" +
                "    \"mode\": \"%s\",\n".formatted(mode) +
                "    \"main\": %s,\n".formatted(main.toJSONString()) +
                "    \"sub\": %s,\n".formatted(sub.toJSONString()) +
                "    \"custom\": %s\n".formatted(custom.toJSONString()) +
                "}";
    }
}
