/*
 * Immutable node of the captured UI tree as NodeMapper produces it, owning its list of child
 * nodes. toJson walks the node and its children depth first and turns them into nested
 * insertion-ordered maps, leaving optional fields out when null. The output key order follows the
 * order of the puts in toJson.
 */
package ai.daltenor.studio.helper.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One node of the captured UI tree. Field order is also the JSON key order.
 */
public final class TreeNode {
    /**
     * Pre-order id assigned by NodeMapper, so a parent's id is always lower than its descendants'
     * ids.
     */
    public final int id;
    public final String cls;
    public final NodeType type;
    public final String text;
    public final String desc;
    public final String hint;
    /**
     * Set only for password nodes, whose text is dropped; it holds the original text length, or 0
     * when the text was null.
     */
    public final Integer textLength;
    public final String rid;
    /**
     * NodeMapper sets this only for editable nodes with non-zero input type bits.
     */
    public final Integer inputType;
    public final String tag;
    public final String pkg;
    public final int windowId;
    /**
     * Bounds in platform pixels; frame holds the same rect in dp.
     */
    public final PixelRect bounds;
    public final DpRect frame;
    public final int drawingOrder;
    /**
     * Behaviour and state bitmask; for example a clickable, enabled, visible node has 1 + 128 +
     * 2048 = 2177.
     */
    public final int flags;
    /**
     * Class name plus pixel bounds, such as "Button|0,100,200,48", so nodes of one class with
     * identical bounds share a value.
     */
    public final String fp;
    /**
     * Child-index path counted among included siblings, or null when paths are not requested.
     */
    public final List path;
    public final ArrayList children;

    public TreeNode(
        int id, String cls, NodeType type, String text, String desc, String hint,
        Integer textLength, String rid, Integer inputType, String tag, String pkg,
        int windowId, PixelRect bounds, DpRect frame,
        int drawingOrder, int flags, String fp,
        List path, ArrayList children
    ) {
        // Only cls, pkg and bounds are checked here; toJson also reads type, frame and children
        // without checks, so those must be non-null before it is called.
        if (cls == null) {
            throw new NullPointerException("cls");
        }
        if (pkg == null) {
            throw new NullPointerException("pkg");
        }
        if (bounds == null) {
            throw new NullPointerException("bounds");
        }
        this.id = id;
        this.cls = cls;
        this.type = type;
        this.text = text;
        this.desc = desc;
        this.hint = hint;
        this.textLength = textLength;
        this.rid = rid;
        this.inputType = inputType;
        this.tag = tag;
        this.pkg = pkg;
        this.windowId = windowId;
        this.bounds = bounds;
        this.frame = frame;
        this.drawingOrder = drawingOrder;
        this.flags = flags;
        this.fp = fp;
        this.path = path;
        this.children = children;
    }

    /**
     * Serialise this node as a plain JSON-ready map in field order. Nullable
     * members are emitted only when non-null; {@code children} recurses.
     */
    public LinkedHashMap toJson() {
        // linkedMapOf keeps insertion order, so id, cls and type always come first in the output.
        LinkedHashMap m = kotlin.collections.MapsKt.linkedMapOf(
            new kotlin.Pair[] {
                kotlin.TuplesKt.to("id", id),
                kotlin.TuplesKt.to("cls", cls),
                kotlin.TuplesKt.to("type", type.wire)
            }
        );
        if (text != null) {
            m.put("text", text);
        }
        if (desc != null) {
            m.put("desc", desc);
        }
        if (hint != null) {
            m.put("hint", hint);
        }
        if (textLength != null) {
            m.put("textLength", textLength);
        }
        if (rid != null) {
            m.put("rid", rid);
        }
        if (inputType != null) {
            m.put("inputType", inputType);
        }
        if (tag != null) {
            m.put("tag", tag);
        }
        // pkg, windowId, bounds, frame, drawingOrder, flags and fp are always emitted, whatever
        // the optional fields hold.
        m.put("pkg", pkg);
        m.put("windowId", windowId);
        // Nested map of the integer pixel values, keyed x, y, w and h in that order.
        m.put("bounds", kotlin.collections.MapsKt.linkedMapOf(
            new kotlin.Pair[] {
                kotlin.TuplesKt.to("x", bounds.x),
                kotlin.TuplesKt.to("y", bounds.y),
                kotlin.TuplesKt.to("w", bounds.w),
                kotlin.TuplesKt.to("h", bounds.h)
            }
        ));
        // Same layout as bounds but with the dp doubles.
        m.put("frame", kotlin.collections.MapsKt.linkedMapOf(
            new kotlin.Pair[] {
                kotlin.TuplesKt.to("x", frame.x),
                kotlin.TuplesKt.to("y", frame.y),
                kotlin.TuplesKt.to("w", frame.w),
                kotlin.TuplesKt.to("h", frame.h)
            }
        ));
        m.put("drawingOrder", drawingOrder);
        m.put("flags", flags);
        m.put("fp", fp);
        if (path != null) {
            m.put("path", path);
        }
        // Children, serialised recursively in order.
        ArrayList children = new ArrayList(this.children.size());
        // Each entry is cast to TreeNode; the recursion goes as deep as the tree itself.
        for (Object item : this.children) {
            TreeNode c = (TreeNode) item;
            children.add(c.toJson());
        }
        // Always present: a leaf gets an empty list, not a missing key.
        m.put("children", children);
        return m;
    }
}
