/*
 * Wraps a RawWindow so that its root node, and through it every descendant, uses the
 * screen-overlap visibility of ScreenVisibleNode for the given screen rect. All other window
 * properties delegate unchanged.
 */
package ai.daltenor.studio.helper.tree;

/**
 * Window decorator whose root node is wrapped in a {@link ScreenVisibleNode}
 * for the given screen rect.
 */
public final class ScreenVisibleWindow implements RawWindow {

    public final RawWindow window;
    public final PixelRect screen;

    public ScreenVisibleWindow(RawWindow window, PixelRect screen) {
        this.window = window;
        this.screen = screen;
    }

    @Override
    public boolean getActive() {
        return window.getActive();
    }

    @Override
    public PixelRect getBounds() {
        return window.getBounds();
    }

    @Override
    public PixelRect getCovering() {
        return window.getCovering();
    }

    @Override
    public boolean getFocused() {
        return window.getFocused();
    }

    @Override
    public int getId() {
        return window.getId();
    }

    @Override
    public WindowKind getKind() {
        return window.getKind();
    }

    @Override
    public int getLayer() {
        return window.getLayer();
    }

    @Override
    public String getPkg() {
        return window.getPkg();
    }

    @Override
    public RawNode getRoot() {
        final RawNode r = window.getRoot();
        // A fresh wrapper is built on each call; a missing root stays null rather than being
        // wrapped.
        return (r != null) ? new ScreenVisibleNode(r, screen) : null;
    }

    @Override
    public String getTitle() {
        return window.getTitle();
    }
}
