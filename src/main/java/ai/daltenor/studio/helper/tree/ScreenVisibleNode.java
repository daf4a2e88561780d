/*
 * Wraps a RawNode so that its visibility also counts a node as visible when its bounds overlap a
 * given screen rect, while every other getter delegates unchanged. Children are wrapped on access,
 * so the whole subtree reached through child() follows the same rule. When the wrapped tree is fed
 * to NodeMapper, its visibility filter keeps on-screen nodes the platform reports as not visible
 * to the user.
 */
package ai.daltenor.studio.helper.tree;

/**
 * Decorator that reports a node as visible when the wrapped node is visible
 * to the user, or when its positive-size bounds intersect the screen rect.
 * Children are wrapped the same way.
 */
public final class ScreenVisibleNode implements RawNode {

    public final RawNode node;
    public final PixelRect screen;

    public ScreenVisibleNode(RawNode node, PixelRect screen) {
        this.node = node;
        this.screen = screen;
    }

    @Override
    public boolean getVisibleToUser() {
        // The platform flag wins when set; bounds are only checked as a fallback.
        if (node.getVisibleToUser()) {
            return true;
        }
        final PixelRect b = node.getBounds();
        // A node with zero or negative width or height never counts as on screen, even if its
        // origin lies inside the screen rect.
        if (b.w <= 0) {
            return false;
        }
        if (b.h <= 0) {
            return false;
        }
        // Strict overlap test on half-open edges: with a screen of 0,0,1080,1920, a node at x=1080
        // with w=100 gives 1080 < 1080, false, so merely touching the right edge is not visible.
        return b.x < screen.x + screen.w && b.x + b.w > screen.x
            && b.y < screen.y + screen.h && b.y + b.h > screen.y;
    }

    @Override
    public boolean same(RawNode other) {
        // Unwrapping the other side means wrapped-to-wrapped and wrapped-to-raw comparisons both
        // reach the underlying nodes' own same().
        final RawNode n = (other instanceof ScreenVisibleNode)
            ? ((ScreenVisibleNode) other).node : other;
        return node.same(n);
    }

    @Override
    public String getRoleDescription() {
        return node.getRoleDescription();
    }

    @Override
    public boolean isCollection() {
        return node.isCollection();
    }

    @Override
    public boolean isRange() {
        return node.isRange();
    }

    @Override
    public int getWindowId() {
        return node.getWindowId();
    }

    @Override
    public int getDrawingOrder() {
        return node.getDrawingOrder();
    }

    @Override
    public RawNode child(int index) {
        final RawNode c = node.child(index);
        // Each call builds a fresh wrapper, so child identity differs between calls and same()
        // must be used to compare nodes; null passes through so NodeMapper still skips unreachable
        // children.
        return (c != null) ? new ScreenVisibleNode(c, screen) : null;
    }

    @Override
    public String getCls() {
        return node.getCls();
    }

    @Override
    public String getText() {
        return node.getText();
    }

    @Override
    public String getDesc() {
        return node.getDesc();
    }

    @Override
    public String getHint() {
        return node.getHint();
    }

    @Override
    public String getRid() {
        return node.getRid();
    }

    @Override
    public boolean getPassword() {
        return node.getPassword();
    }

    @Override
    public boolean getChecked() {
        return node.getChecked();
    }

    @Override
    public boolean getClickable() {
        return node.getClickable();
    }

    @Override
    public boolean getLongClickable() {
        return node.getLongClickable();
    }

    @Override
    public boolean getFocusable() {
        return node.getFocusable();
    }

    @Override
    public boolean getFocused() {
        return node.getFocused();
    }

    @Override
    public boolean getEditable() {
        return node.getEditable();
    }

    @Override
    public boolean getCheckable() {
        return node.getCheckable();
    }

    @Override
    public boolean getEnabled() {
        return node.getEnabled();
    }

    @Override
    public boolean getSelected() {
        return node.getSelected();
    }

    @Override
    public boolean getScrollable() {
        return node.getScrollable();
    }

    @Override
    public boolean getShowingHint() {
        return node.getShowingHint();
    }

    @Override
    public String getPkg() {
        return node.getPkg();
    }

    @Override
    public String getTag() {
        return node.getTag();
    }

    @Override
    public int getInputType() {
        return node.getInputType();
    }

    @Override
    public int getChildCount() {
        return node.getChildCount();
    }

    @Override
    public PixelRect getBounds() {
        return node.getBounds();
    }
}
