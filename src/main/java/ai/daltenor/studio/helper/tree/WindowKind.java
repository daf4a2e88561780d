package ai.daltenor.studio.helper.tree;

/** The window-kind vocabulary, each with its wire string. */
public enum WindowKind {
    /**
     * These wire strings are lower snake case, unlike NodeType's.
     */
    APPLICATION("application"),
    INPUT_METHOD("input_method"),
    SYSTEM("system"),
    ACCESSIBILITY_OVERLAY("accessibility_overlay"),
    SPLIT_SCREEN_DIVIDER("split_screen_divider");

    public final String wire;
    WindowKind(String wire) { this.wire = wire; }
}
