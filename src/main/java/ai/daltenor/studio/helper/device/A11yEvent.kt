package ai.daltenor.studio.helper.device

/** Un evento di accessibilita' inoltrato: tipo sul filo, pacchetto, istante (uptime in ms). */
data class A11yEvent(val type: String, val pkg: String, val timestamp: Long)
