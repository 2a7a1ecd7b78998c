/*
 * Fluent settings for one output card: an identifier, a title, code text, an integer action code,
 * a display style, and flags for accept, copy and export controls. Each setter returns this so
 * calls can be chained. A new card starts with empty strings, DO_NOTHING, Text style and all flags
 * off.
 */
package com.zenrevan.plugin.aicoding.configs;

public class CardProperties {
    private String id = "";
    private String title = "";
    private String code = "";
    private int action = DEFAULT_ACTION;
    private boolean needAccept = DEFAULT_BOOLEAN;
    private boolean needCopy = DEFAULT_BOOLEAN;
    private boolean needExport = DEFAULT_BOOLEAN;
    private Types.STYLE style = DEFAULT_STYLE;

    /**
     * Static finals are initialized before any instance exists, so the instance field defaults
     * above can use them even though they are declared later.
     */
    private static final boolean DEFAULT_BOOLEAN = false;
    private static final Types.STYLE DEFAULT_STYLE = Types.STYLE.Text;
    private static final int DEFAULT_ACTION = Types.DO_NOTHING;

    public String getId() {
        return id;
    }

    public CardProperties setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CardProperties setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getCode() {
        return code;
    }

    public CardProperties setCode(String code) {
        this.code = code;
        return this;
    }

    public int getAction() {
        return action;
    }

    public CardProperties setAction(int action) {
        this.action = action;
        return this;
    }

    public boolean isNeedAccept() {
        return needAccept;
    }

    /**
     * The flag setters can only switch a flag on; once set on an instance, it cannot be cleared.
     */
    public CardProperties setNeedAccept() {
        this.needAccept = true;
        return this;
    }

    public boolean isNeedCopy() {
        return needCopy;
    }

    public CardProperties setNeedCopy() {
        this.needCopy = true;
        return this;
    }

    public boolean isNeedExport() {
        return needExport;
    }

    public CardProperties setNeedExport() {
        this.needExport = true;
        return this;
    }

    public Types.STYLE getStyle() {
        return style;
    }

    public CardProperties setStyle(Types.STYLE style) {
        this.style = style;
        return this;
    }

    /**
     * These are shortcuts for setStyle with a fixed style; the last style call in a chain wins.
     */
    public CardProperties setCodeStyle() {
        this.style = Types.STYLE.Code;
        return this;
    }

    public CardProperties setMarkdownStyle() {
        this.style = Types.STYLE.Markdown;
        return this;
    }

    public CardProperties setHtmlStyle() {
        this.style = Types.STYLE.Html;
        return this;
    }
}
