package ai.daltenor.studio.helper.tree;

/** A bounds rectangle in screen pixels: origin plus size. */
public final class PixelRect {
    public final int x;
    public final int y;
    public final int w;
    public final int h;

    public PixelRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
