/*
 * Adapts an AccessibilityWindowInfo to RawWindow. Most properties read the window again on every
 * access. The root node info and the covering area are computed once per instance, lazily and
 * without synchronization. root wraps that same cached node info in a new AccessibilityRawNode on
 * each call, passing composeTags along. covering reads kind and root, so for an input method
 * window the first read walks the node tree.
 */
package ai.daltenor.studio.helper.device

import ai.daltenor.studio.helper.tree.PixelRect
import ai.daltenor.studio.helper.tree.RawNode
import ai.daltenor.studio.helper.tree.RawWindow
import ai.daltenor.studio.helper.tree.WindowKind
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/**
 * Una finestra di `UiAutomation.getWindows()` vista come [RawWindow].
 */
class AccessibilityRawWindow(
    @JvmField val window: AccessibilityWindowInfo,
    val composeTags: Boolean,
    /** Altezza display, usata dal fallback della superficie coperta. */
    val screenHeight: Int,
) : RawWindow {
    override val id: Int get() = window.id
    override val active: Boolean get() = window.isActive
    override val focused: Boolean get() = window.isFocused
    override val title: String? get() = window.title?.toString()
    override val layer: Int get() = window.layer
    override val bounds: PixelRect
        get() {
            // A new Rect is filled on each read. PixelRect takes width and height rather than
            // right and bottom edges.
            val bounds = Rect()
            window.getBoundsInScreen(bounds)
            return PixelRect(bounds.left, bounds.top, bounds.width(), bounds.height())
        }
    /**
     * Caricato al primo uso. Per l'IME e' l'area occupata dai nodi della
     * tastiera (al massimo 400 nodi visitati), altrimenti i bounds della finestra.
     */
    override val covering: PixelRect by lazy(LazyThreadSafetyMode.NONE) {
        // Only input method windows have their node tree inspected. Any other kind, or an input
        // method window with no root, just uses the window bounds.
        val root = if (kind == WindowKind.INPUT_METHOD) root else null
        if (root == null) {
            bounds
        } else {
            val area = bounds
            var minX = Int.MAX_VALUE
            var minY = Int.MAX_VALUE
            var maxX = Int.MIN_VALUE
            var maxY = Int.MIN_VALUE
            // The budget counts every visited node, visible or not, in pre-order. At zero the rest
            // of the tree is skipped, so a very large keyboard yields the union of only the first
            // 400 nodes.
            var budget = 400

            fun visit(node: RawNode) {
                if (budget <= 0) return
                budget--
                val rect = node.bounds
                if (node.visibleToUser && rect.w > 0 && rect.h > 0) {
                    minX = minOf(minX, rect.x)
                    minY = minOf(minY, rect.y)
                    maxX = maxOf(maxX, rect.x + rect.w)
                    maxY = maxOf(maxY, rect.y + rect.h)
                }
                for (child in node.children) visit(child)
            }

            visit(root)
            // If no visible node had a positive size, the min values stay above the max values and
            // the fallback with the display height is used.
            if (minX < maxX && minY < maxY) {
                // Se i nodi coprono almeno il 60% della larghezza si prende tutta la finestra in orizzontale.
                val fullWidth = maxX - minX >= area.w * 0.6
                val left = if (fullWidth) area.x else maxOf(minX, area.x)
                val top = maxOf(minY, area.y)
                val width = (if (fullWidth) area.x + area.w else minOf(maxX, area.x + area.w)) - left
                val height = (if (fullWidth) area.y + area.h else minOf(maxY, area.y + area.h)) - top
                // If the nodes lie entirely outside the window, clamping leaves a non-positive
                // size, and the fallback is used.
                if (width > 0 && height > 0) PixelRect(left, top, width, height)
                else fallback(area, screenHeight)
            } else {
                fallback(area, screenHeight)
            }
        }
    }
    override val kind: WindowKind
        get() = when (window.type) {
            // Window types not listed here are reported as SYSTEM.
            AccessibilityWindowInfo.TYPE_APPLICATION -> WindowKind.APPLICATION
            AccessibilityWindowInfo.TYPE_INPUT_METHOD -> WindowKind.INPUT_METHOD
            AccessibilityWindowInfo.TYPE_SYSTEM -> WindowKind.SYSTEM
            AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> WindowKind.ACCESSIBILITY_OVERLAY
            AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> WindowKind.SPLIT_SCREEN_DIVIDER
            else -> WindowKind.SYSTEM
        }

    /**
     * window.root is fetched once per instance, so pkg and root keep returning that node even if
     * the window's tree changes later.
     */
    private val rootInfo: AccessibilityNodeInfo? by lazy(LazyThreadSafetyMode.NONE) { window.root }
    // RawWindow.pkg e' non-null: stringa vuota se la finestra non ha radice.
    override val pkg: String get() = rootInfo?.packageName?.toString() ?: ""
    override val root: RawNode? get() = rootInfo?.let { AccessibilityRawNode(it, composeTags) }
}
