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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PixelRect)) {
            return false;
        }
        PixelRect rect = (PixelRect) o;
        return x == rect.x && y == rect.y && w == rect.w && h == rect.h;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + w) * 31 + h;
    }

    @Override
    public String toString() {
        return "PixelRect(x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ")";
    }
}
