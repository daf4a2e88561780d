package ai.daltenor.studio.helper.device

import ai.daltenor.studio.helper.ime.ImeMarker

/**
 * Le tastiere del sistema viste dalla shell: la predefinita, le abilitate, e se la tastiera di
 * servizio e' pronta ([ready] avvolge la verifica).
 */
class UiImeSystem(val shell: ImeMarker, val ready: ImeMarker) {

    fun defaultIme(): String? =
        shell.run("settings get secure default_input_method").trim().takeIf { it.isNotEmpty() && it != "null" }

    fun enabledImes(): List<String> =
        shell.run("ime list -s").lines().map { it.trim() }.filter { it.isNotEmpty() }

    @Suppress("UNCHECKED_CAST")
    fun ownReady(): Boolean = (ready.backing as () -> Boolean)()
}
