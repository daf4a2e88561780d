package ai.daltenor.studio.helper.tree;

import java.util.ArrayList;

/**
 * A node found in a platform tree, paired with the window that owns it and
 * its path.
 */
public final class Located {
    public final Object window;
    public final Object node;
    public final Object path;

    /**
     * The typed form rejects a null node. The window and path may still be null.
     */
    public Located(RawWindow window, RawNode node, ArrayList path) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        this.window = window;
        this.node = node;
        this.path = path;
    }

    /**
     * The untyped form stores all three values as given, with no null check.
     */
    public Located(Object window, Object node, Object path) {
        this.window = window;
        this.node = node;
        this.path = path;
    }
}
