package ai.daltenor.studio.helper.tree

/**
 * Platform-neutral window.
 */
interface RawWindow {

    val active: Boolean

    val bounds: PixelRect

    val covering: PixelRect

    val focused: Boolean

    val id: Int

    val kind: WindowKind

    /** Stacking layer. */
    val layer: Int

    val pkg: String

    /** Root node of the window, or null when unavailable. */
    val root: RawNode?

    val title: String?
}
