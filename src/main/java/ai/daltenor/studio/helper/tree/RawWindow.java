package ai.daltenor.studio.helper.tree;

/**
 * Platform-neutral window.
 */
public interface RawWindow {

    boolean getActive();

    PixelRect getBounds();

    PixelRect getCovering();

    boolean getFocused();

    int getId();

    WindowKind getKind();

    /** Stacking layer. */
    int getLayer();

    String getPkg();

    /** Root node of the window, or null when unavailable. */
    RawNode getRoot();

    String getTitle();
}
