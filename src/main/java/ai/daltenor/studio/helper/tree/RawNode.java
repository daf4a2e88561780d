package ai.daltenor.studio.helper.tree;

/**
 * Platform-neutral view node consumed by {@link NodeMapper}.
 */
public interface RawNode {

    /**
     * This must be non-null, because TreeNode rejects a null cls.
     */
    String getCls();

    String getText();

    String getDesc();

    String getHint();

    String getRid();

    /**
     * true drops text, desc and hint from the output and reports textLength instead.
     */
    boolean getPassword();

    boolean getChecked();

    boolean getClickable();

    boolean getLongClickable();

    boolean getFocusable();

    boolean getFocused();

    boolean getEditable();

    boolean getCheckable();

    boolean getEnabled();

    boolean getSelected();

    boolean getScrollable();

    /**
     * This decides exclusion in NodeMapper and sets flag bit 2048.
     */
    boolean getVisibleToUser();

    boolean getShowingHint();

    /**
     * This must be non-null, because TreeNode rejects a null pkg.
     */
    String getPkg();

    String getTag();

    /**
     * Input type bits; 0 when not applicable. The mapper omits inputType
     * unless the node is also editable.
     */
    int getInputType();

    String getRoleDescription();

    /** Whether the node is a range control. */
    boolean isRange();

    /** Id of the window this node belongs to. */
    int getWindowId();

    /** Whether the node is a collection. */
    boolean isCollection();

    /** Drawing order of the node. */
    int getDrawingOrder();

    /** Whether {@code other} refers to the same underlying node. */
    boolean same(RawNode other);

    /** The {@code i}-th child, or {@code null} when it cannot be reached. */
    RawNode child(int index);

    int getChildCount();

    /** Frame in platform pixels. */
    PixelRect getBounds();
}
