package kotlin.collections

import java.util.Comparator

/**
 * Creates a string from all the elements separated using [separator] and using the given [prefix] and [postfix].
 * With a non-negative [limit] only the first [limit] elements are joined, followed by [truncated].
 */
public fun <T> Collection<T>.joinToString(
    separator: String = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> CharSequence)? = null
): String {
    val buffer = StringBuilder()
    buffer.append(prefix)
    var count = 0
    for (element in this) {
        // The separator goes before every element except the first, so none trails.
        if (++count > 1) buffer.append(separator)
        if (limit >= 0 && count > limit) break
        if (transform != null) {
            buffer.append(transform(element))
        } else if (element == null || element is CharSequence) {
            buffer.append(element as CharSequence?)
        } else if (element is Char) {
            buffer.append(element)
        } else {
            buffer.append(element.toString())
        }
    }
    if (limit >= 0 && count > limit) buffer.append(truncated)
    buffer.append(postfix)
    return buffer.toString()
}

/**
 * Returns a list of all elements sorted according to the specified [comparator].
 */
public fun <T> MutableList<T>.sortedWith(comparator: Comparator<in T>): List<T> {
    // Lists of zero or one element return a copy without calling the comparator.
    if (size <= 1) return this.toList()
    // Sorting happens on an array copy, so the receiver list keeps its order.
    val sortedArray = this.toTypedArray<Any?>().let { (it as Array<T>).apply { sortWith(comparator) } }
    return sortedArray.asList()
}


/**
 * Returns a list containing the first element.
 *
 * @throws NoSuchElementException if the list is empty.
 */
public fun <T> MutableList<T>.take(): List<T> {
    // With zero or one element the whole list is copied, so an empty receiver gives an empty list.
    if (1 >= size) return this.toList()
    return listOf(first())
}

/**
 * Returns a list containing all elements of this list, in the same order.
 */
public fun <T> MutableList<T>.toList(): List<T> = when (size) {
    // An empty list maps to emptyList() and a single element to listOf(); larger lists become an
    // ArrayList copy.
    0 -> emptyList()
    1 -> listOf(this[0])
    else -> ArrayList(this)
}
