/*
 * Adapts an Android AccessibilityNodeInfo to the RawNode interface. Each getter reads the wrapped
 * node when it is called. child() wraps every child in a new adapter with the same composeTags
 * choice, so one flag holds for a whole walk of the tree. The children extension gathers a node's
 * non-null children in index order. fallback() estimates the area a keyboard covers from its
 * window's bounds when its nodes give none.
 */
package ai.daltenor.studio.helper.device

import ai.daltenor.studio.helper.tree.PixelRect
import ai.daltenor.studio.helper.tree.RawNode
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Un nodo di accessibilita' visto come [RawNode]; i bounds sono in pixel dello schermo.
 * Con [composeTags] il tag e' il testTag che Compose mette negli extra del nodo.
 */
class AccessibilityRawNode(@JvmField val info: AccessibilityNodeInfo, val composeTags: Boolean) : RawNode {
    /**
     * A node without a class name reads as an empty string rather than null, so callers can take
     * substrings of it directly. getPkg does the same for the package.
     */
    override fun getCls(): String = info.className?.toString() ?: ""
    override fun getText(): String? = info.text?.toString()
    override fun getDesc(): String? = info.contentDescription?.toString()
    override fun getHint(): String? = info.hintText?.toString()
    override fun getRid(): String? = info.viewIdResourceName
    override fun getPassword(): Boolean = info.isPassword
    override fun getChecked(): Boolean = info.isChecked
    override fun getClickable(): Boolean = info.isClickable
    override fun getLongClickable(): Boolean = info.isLongClickable
    override fun getFocusable(): Boolean = info.isFocusable
    override fun getFocused(): Boolean = info.isFocused
    override fun getEditable(): Boolean = info.isEditable
    override fun getCheckable(): Boolean = info.isCheckable
    override fun getEnabled(): Boolean = info.isEnabled
    override fun getSelected(): Boolean = info.isSelected
    override fun getScrollable(): Boolean = info.isScrollable
    override fun getVisibleToUser(): Boolean = info.isVisibleToUser
    override fun getShowingHint(): Boolean = info.isShowingHintText
    override fun getPkg(): String = info.packageName?.toString() ?: ""
    /**
     * With composeTags off the tag is always null, even when the extras hold a testTag.
     */
    override fun getTag(): String? =
        if (composeTags) info.extras.getCharSequence(COMPOSE_TEST_TAG)?.toString() else null
    override fun getInputType(): Int = info.inputType
    override fun getRoleDescription(): String? = info.extras.getCharSequence(ROLE_DESCRIPTION)?.toString()
    override fun isRange(): Boolean = info.rangeInfo != null
    override fun getWindowId(): Int = info.windowId
    override fun isCollection(): Boolean = info.collectionInfo != null
    override fun getDrawingOrder(): Int = info.drawingOrder
    /**
     * Two adapters count as the same node when their wrapped infos are equal, so separately
     * created wrappers of one node match. An object of any other RawNode class never matches.
     */
    override fun same(other: RawNode?): Boolean = other is AccessibilityRawNode && other.info == info
    /**
     * getChild can give null for an index, and then so does this method. The children extension
     * drops those entries.
     */
    override fun child(index: Int): RawNode? = info.getChild(index)?.let { AccessibilityRawNode(it, composeTags) }
    override fun getChildCount(): Int = info.childCount
    override fun getBounds(): PixelRect {
        // getBoundsInScreen fills left, top, right and bottom, which are turned into origin and
        // size: Rect(10, 20, 110, 70) becomes x 10, y 20, w 100, h 50.
        val rect = Rect()
        info.getBoundsInScreen(rect)
        return PixelRect(rect.left, rect.top, rect.width(), rect.height())
    }

    companion object {
        const val COMPOSE_TEST_TAG = "androidx.compose.ui.semantics.testTag"
        const val ROLE_DESCRIPTION = "AccessibilityNodeInfo.roleDescription"
    }
}

/** I figli raggiungibili, nell'ordine. */
val RawNode.children: List<RawNode>
    get() = (0 until childCount).mapNotNull { child(it) }

/**
 * L'area coperta dalla tastiera quando i suoi nodi non la danno: la parte della finestra nella
 * meta' inferiore dello schermo, o la finestra intera se non ne ha.
 */
fun fallback(area: PixelRect, screenHeight: Int): PixelRect {
    // Example on a 2400-pixel screen. A window at y 1000 with h 1400 gives top max(1000, 1200) =
    // 1200 and bottom 2400, so the result is 1200 pixels starting at y 1200. A window ending at y
    // 1100 gives a bottom above the top, so the whole window comes back.
    val top = maxOf(area.y, screenHeight / 2)
    val bottom = minOf(area.y + area.h, screenHeight)
    return if (bottom > top) PixelRect(area.x, top, area.w, bottom - top) else area
}
