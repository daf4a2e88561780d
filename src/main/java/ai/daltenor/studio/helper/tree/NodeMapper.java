package ai.daltenor.studio.helper.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds the {@code TreeNode} tree from a platform-neutral {@link RawNode}
 * tree: sequential id assignment in pre-order, {@link NodeType}
 * classification, dp conversion of bounds and the behaviour/state flags.
 *
 * <p>{@link #nextId} is the next id to assign and stays readable after the walk.
 */
public final class NodeMapper {

    // ── class simple-name classification sets ─────

    public static final Set SWITCHES = kotlin.collections.SetsKt.setOf(
        new String[] {"Switch", "SwitchCompat", "SwitchMaterial", "MaterialSwitch", "ToggleButton"}
    );

    public static final Set CHECK_BOXES = kotlin.collections.SetsKt.setOf(
        new String[] {"CheckBox", "AppCompatCheckBox", "MaterialCheckBox"}
    );

    public static final Set SLIDERS = kotlin.collections.SetsKt.setOf(
        new String[] {"SeekBar", "AppCompatSeekBar", "Slider", "RangeSlider"}
    );

    public static final Set LISTS = kotlin.collections.SetsKt.setOf(
        new String[] {"ListView", "RecyclerView", "GridView", "AbsListView", "ExpandableListView"}
    );

    public static final Set IMAGES = kotlin.collections.SetsKt.setOf(
        new String[] {"ImageView", "AppCompatImageView", "ShapeableImageView"}
    );

    public static final Set TEXT_FIELDS = kotlin.collections.SetsKt.setOf(
        new String[] {
            "EditText", "AppCompatEditText", "AutoCompleteTextView",
            "MultiAutoCompleteTextView", "TextInputEditText"
        }
    );

    public static final Set BUTTONS = kotlin.collections.SetsKt.setOf(
        new String[] {
            "Button", "AppCompatButton", "MaterialButton", "ImageButton",
            "AppCompatImageButton", "FloatingActionButton", "ExtendedFloatingActionButton", "Chip"
        }
    );

    // ── walk configuration ─────────────────────────────────────────────────────
    public final int densityDpi;
    public final boolean includeInvisible;
    public final int maxDepth;
    public final List coveredBy;

    // Next id to assign — incremented once per emitted node.
    public int nextId;

    /**
     * coveredBy may be empty but not null, and it must hold only PixelRect. nextId is the id given
     * to the first emitted node.
     */
    public NodeMapper(int densityDpi, boolean includeInvisible, int maxDepth, List coveredBy, int nextId) {
        if (coveredBy == null) {
            throw new NullPointerException("coveredBy");
        }
        this.densityDpi = densityDpi;
        this.includeInvisible = includeInvisible;
        this.maxDepth = maxDepth;
        this.coveredBy = coveredBy;
        this.nextId = nextId;
    }

    // ── walk ──────────────────────────────────────────────────────────────────

    /**
     * Recursively map a {@link RawNode} tree to tree-nodes, assigning sequential
     * ids in pre-order. Invisible nodes are skipped unless invisible nodes are
     * included, the node lies inside a web view, or it is the root.
     *
     * @param type Explicit type of {@code node}, or {@code null} to infer it
     * @param parentType Parent's type, used when inferring the type
     * @param inWebView Whether an ancestor is a web view
     * @param path The child-index path of {@code node}, or {@code null}
     *     when paths are not emitted
     * @return {@code null} when the node is excluded
     */
    public TreeNode node(
        RawNode node,
        int depth,
        NodeType type,
        NodeType parentType,
        boolean inWebView,
        List path
    ) {
        // Visibility: the root is always kept.
        if (!includeInvisible && !node.getVisibleToUser() && !inWebView && depth != 0) {
            // An excluded node consumes no id, and its subtree is never visited.
            return null;
        }

        // Only the caller's top-level call can pass an explicit type. Children always get null
        // here and are inferred from their parent's type.
        NodeType t = (type == null) ? NodeTypes.typeOf(node, parentType) : type;

        // Claim the ID before recursing so IDs follow pre-order.
        int id = nextId;
        // Only kept nodes advance nextId, so ids have no gaps. After the walk, nextId minus the
        // starting value is the number of emitted nodes.
        nextId = nextId + 1;

        // Inside a web view, children are kept whatever their visibility.
        boolean inWeb = inWebView || t == NodeType.WEB_VIEW;
        // The root is depth 0. Nodes at maxDepth are emitted with an empty child list, so a
        // maxDepth of 0 yields only the root.
        ArrayList children = new ArrayList();
        if (depth < maxDepth) {
            int childCount = node.getChildCount();
            // Sibling index among the included children; child paths are
            // built from these indices.
            int visibleSibling = 0;
            for (int i = 0; i < childCount; i++) {
                RawNode child = node.child(i);
                // A null child takes no sibling index and no id.
                if (child == null) {
                    continue;
                }
                // This test ignores includeInvisible. When includeInvisible is set, an invisible
                // child outside a web view is still mapped, but it gets a null path and takes no
                // sibling index.
                boolean childIncluded = inWeb || child.getVisibleToUser();
                List childPath = null;
                if (path != null && childIncluded) {
                    // `path + [visibleSibling]`
                    ArrayList cp = new ArrayList(path.size() + 1);
                    // Indices count included children only. The third included child of a node
                    // whose path is [0, 2] gets [0, 2, 2].
                    cp.addAll(path);
                    cp.add(visibleSibling);
                    childPath = cp;
                }
                if (childIncluded) {
                    visibleSibling++;
                }
                // Recursion depth is bounded by maxDepth, not by the tree's actual depth.
                TreeNode mapped = node(child, depth + 1, null, t, inWeb, childPath);
                if (mapped == null) {
                    continue;
                }
                children.add(mapped);
            }
        }

        // Password redaction: retain length, drop content.
        boolean redact = node.getPassword();
        // The password state clears text, desc and hint together. Only the length survives, in
        // textLength.
        String text = redact ? null : node.getText();
        // Empty strings become null so that toJson omits the key instead of emitting "".
        if (text == null || text.length() <= 0) {
            text = null;
        }
        String desc = redact ? null : node.getDesc();
        if (desc == null || desc.length() <= 0) {
            desc = null;
        }
        String hint = redact ? null : node.getHint();
        if (hint == null || hint.length() <= 0) {
            hint = null;
        }
        Integer textLength = null;
        if (redact) {
            String rawText = node.getText();
            // textLength is set only for password nodes. A null raw text gives 0, and 8 characters
            // give 8 with no text at all.
            textLength = rawText != null ? rawText.length() : 0;
        }
        // rid/inputType/tag normalize "" → null like the other optional fields.
        String rid = node.getRid();
        if (rid == null || rid.length() <= 0) {
            rid = null;
        }
        // A non-editable node never reports inputType, even when its bits are non-zero.
        Integer inputType = (node.getEditable() && node.getInputType() != 0)
            ? node.getInputType() : null;
        String tag = node.getTag();
        if (tag == null || tag.length() <= 0) {
            tag = null;
        }

        PixelRect boundsPx = node.getBounds();

        // Pixel bounds converted to dp (160 dpi baseline).
        double dpPerPx = 160.0 / densityDpi;
        // At 480 dpi the factor is 1/3, so 1080 px becomes 360.0 dp. At 420 dpi, 100 px becomes
        // 38.095… before round2. A densityDpi of 0 makes the factor infinite.
        DpRect bounds = new DpRect(
            NodeTypes.round2(boundsPx.x * dpPerPx),
            NodeTypes.round2(boundsPx.y * dpPerPx),
            NodeTypes.round2(boundsPx.w * dpPerPx),
            NodeTypes.round2(boundsPx.h * dpPerPx)
        );

        int drawingOrder = node.getDrawingOrder();

        // Behaviour/state bitmask (clickable 1, longClickable 2, focusable 4,
        // focused 8, editable 16, checkable 32, checked 64, enabled 128,
        // selected 256, password 512, scrollable 1024, visibleToUser 2048,
        // showingHintText 4096, covered 8192).
        int flags = 0;
        // flags is emitted unchanged by toJson, so these bit values form the wire encoding.
        if (node.getClickable()) {
            // clickable  -> 1 << 0
            flags |= 1; // 1 << 0
        }
        if (node.getLongClickable()) {
            // longClickable -> 1 << 1
            flags |= 2; // 1 << 1
        }
        if (node.getFocusable()) {
            // focusable -> 1 << 2
            flags |= 4; // 1 << 2
        }
        if (node.getFocused()) {
            // focused -> 1 << 3
            flags |= 8; // 1 << 3
        }
        if (node.getEditable()) {
            // editable -> 1 << 4
            flags |= 16; // 1 << 4
        }
        if (node.getCheckable()) {
            // checkable -> 1 << 5
            flags |= 32; // 1 << 5
        }
        if (node.getChecked()) {
            // checked -> 1 << 6
            flags |= 64; // 1 << 6
        }
        if (node.getEnabled()) {
            // enabled -> 1 << 7
            flags |= 128; // 1 << 7
        }
        if (node.getSelected()) {
            // selected -> 1 << 8
            flags |= 256; // 1 << 8
        }
        // This bit uses the same getPassword value that triggered redaction above.
        if (node.getPassword()) {
            // obscured (password) -> 1 << 9
            flags |= 512; // 1 << 9
        }
        if (node.getScrollable()) {
            // scrollable -> 1 << 10
            flags |= 1024; // 1 << 10
        }
        if (node.getVisibleToUser()) {
            // visibleToUser -> 1 << 11
            flags |= 2048; // 1 << 11
        }
        if (node.getShowingHint()) {
            // showingHintText -> 1 << 12
            flags |= 4096; // 1 << 12
        }
        // Covered: the centre of a node with positive size lies inside one of
        // the covering rects.
        boolean hidden = false;
        // A node with zero or negative width or height is never marked covered. An empty coveredBy
        // never marks any node.
        if (boundsPx.w > 0 && boundsPx.h > 0) {
            // The centre uses integer division in pixels. For x=10 and w=5, cx is 12.
            int cx = boundsPx.x + boundsPx.w / 2;
            int cy = boundsPx.y + boundsPx.h / 2;
            for (Object item : coveredBy) {
                PixelRect c = (PixelRect) item;
                // The covering rect is half-open, so a centre lying exactly on its right or bottom
                // edge is outside it.
                if (cx >= c.x && cx < c.x + c.w
                    && cy >= c.y && cy < c.y + c.h) {
                    hidden = true;
                    break;
                }
            }
        }
        if (hidden) {
            flags |= 8192; // 1 << 13
        }

        // Fingerprint: class plus pixel bounds.
        // Two nodes of the same class with identical pixel bounds share a fingerprint, for example
        // "Button|0,100,200,48".
        String fp = node.getCls() + "|" + boundsPx.x + "," + boundsPx.y + "," + boundsPx.w + "," + boundsPx.h;

        // A null cls or pkg throws here. The exception propagates through every recursive call and
        // aborts the whole walk.
        return new TreeNode(
            id,
            node.getCls(),
            t,
            text,
            desc,
            hint,
            textLength,
            rid,
            inputType,
            tag,
            node.getPkg(),
            node.getWindowId(),
            boundsPx,
            bounds,
            drawingOrder,
            flags,
            fp,
            path,
            children
        );
    }
}
