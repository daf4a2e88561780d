/*
 * Orders windows by a mode chosen at construction: mode 0, and any other value except 1, puts
 * windows with the highest layer first. Mode 1 casts to AccessibilityRawWindow and puts focused
 * windows ahead of unfocused ones.
 */
package ai.daltenor.studio.helper.tree;

import ai.daltenor.studio.helper.device.AccessibilityRawWindow;

import java.util.Comparator;

/**
 * Window orderings: kinds 0 and default sort windows by layer, highest first;
 * kind 1 sorts accessibility windows with focused ones first.
 */
public final class WindowComparator implements Comparator {
    public final byte classId;

    public WindowComparator(byte classId) {
        this.classId = classId;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (classId) {
        case 0: {
            Integer v1 = ((RawWindow) b).getLayer();
            Integer v2 = ((RawWindow) a).getLayer();
            // Comparing b to a reverses natural order: layers 3 and 7 make the layer-7 window sort
            // first.
            return (v1 != v2) ? v1.compareTo(v2) : 0;
        }
        case 1: {
            // Boolean order has false before true, so b-to-a puts a focused a before an unfocused
            // b, and equal focus compares as 0.
            Boolean v1 = ((AccessibilityRawWindow) b).window.isFocused();
            Boolean v2 = ((AccessibilityRawWindow) a).window.isFocused();
            return (v1 != v2) ? v1.compareTo(v2) : 0;
        }
        default: {
            Integer v1 = ((RawWindow) b).getLayer();
            Integer v2 = ((RawWindow) a).getLayer();
            return (v1 != v2) ? v1.compareTo(v2) : 0;
        }
        }
    }
}
