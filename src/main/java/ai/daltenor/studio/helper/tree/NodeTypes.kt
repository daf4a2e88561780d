@file:JvmName("NodeTypes")

package ai.daltenor.studio.helper.tree

/**
 * Il [NodeType] di un nodo: dal nome semplice della classe negli insiemi di [NodeMapper], poi
 * dalle proprieta' del nodo stesso; un figlio di una lista e' un elemento di lista.
 */
fun typeOf(node: RawNode, parentType: NodeType?): NodeType {
    val simple = node.cls.substringAfterLast('.')
    return when {
        node.editable && node.password -> NodeType.SECURE_TEXT_FIELD
        (node.editable || simple in NodeMapper.TEXT_FIELDS) && simple.contains("Search") -> NodeType.SEARCH_FIELD
        node.editable || simple in NodeMapper.TEXT_FIELDS -> NodeType.TEXT_FIELD
        simple in NodeMapper.SWITCHES -> NodeType.SWITCH
        simple in NodeMapper.CHECK_BOXES -> NodeType.CHECK_BOX
        simple.endsWith("RadioButton") -> NodeType.RADIO_BUTTON
        simple in NodeMapper.SLIDERS || node.isRange -> NodeType.SLIDER
        simple.endsWith("WebView") -> NodeType.WEB_VIEW
        simple in NodeMapper.LISTS || node.isCollection -> NodeType.LIST
        parentType == NodeType.LIST -> NodeType.LIST_ITEM
        simple == "TabView" || node.roleDescription == "Tab" -> NodeType.TAB
        simple in NodeMapper.BUTTONS -> NodeType.BUTTON
        simple in NodeMapper.IMAGES -> NodeType.IMAGE
        simple.endsWith("TextView") -> NodeType.TEXT_VIEW
        node.checkable -> NodeType.CHECK_BOX
        node.clickable -> NodeType.BUTTON
        node.childCount > 0 || simple.endsWith("Layout") || simple.endsWith("ViewGroup") -> NodeType.GROUP
        else -> NodeType.OTHER
    }
}

/** Arrotonda a due decimali: 38.0952 diventa 38.1. */
fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0
