package ai.daltenor.studio.helper.tree;

/**
 * Platform-neutral node type. Each element carries its wire string for the
 * JSON encoding.
 */
public enum NodeType {
    APPLICATION("Application"),
    WINDOW("Window"),
    BUTTON("Button"),
    TEXT_FIELD("TextField"),
    SECURE_TEXT_FIELD("SecureTextField"),
    SEARCH_FIELD("SearchField"),
    TEXT_VIEW("TextView"),
    IMAGE("Image"),
    SWITCH("Switch"),
    CHECK_BOX("CheckBox"),
    RADIO_BUTTON("RadioButton"),
    SLIDER("Slider"),
    TAB("Tab"),
    LIST("List"),
    LIST_ITEM("ListItem"),
    WEB_VIEW("WebView"),
    GROUP("Group"),
    OTHER("Other");

    /** Wire string emitted in the {@code type} JSON field. */
    public final String wire;

    /**
     * wire is the only value written to JSON. Renaming a constant leaves the output unchanged, but
     * editing wire changes it.
     */
    NodeType(String wire) {
        this.wire = wire;
    }
}
