/*
 * Immutable rectangle holding x, y, width and height as doubles, with value equality, a matching
 * hash and a readable string; NodeMapper fills it with pixel bounds scaled to dp and rounded by
 * NodeTypes.round2.
 */
package ai.daltenor.studio.helper.tree;

/** A bounds rectangle in dp. */
public final class DpRect {
    public final double x;
    public final double y;
    public final double w;
    public final double h;

    public DpRect(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DpRect)) {
            return false;
        }
        DpRect rect = (DpRect) o;
        // Double.compare rather than == treats NaN as equal to NaN and keeps 0.0 apart from -0.0,
        // which agrees with the bit-based Double.hashCode below, so equal rects always hash alike.
        return Double.compare(x, rect.x) == 0
            && Double.compare(y, rect.y) == 0
            && Double.compare(w, rect.w) == 0
            && Double.compare(h, rect.h) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(x);
        result = result * 31 + Double.hashCode(y);
        result = result * 31 + Double.hashCode(w);
        return result * 31 + Double.hashCode(h);
    }

    @Override
    public String toString() {
        return "DpRect(x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ")";
    }
}
