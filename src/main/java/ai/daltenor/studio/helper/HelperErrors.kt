package ai.daltenor.studio.helper

import ai.daltenor.studio.helper.protocol.HelperException

/** Fa fallire la richiesta in corso con un codice d'errore del protocollo. */
object HelperErrors {
    fun fail(code: String, message: String): Nothing = throw HelperException(code, message)
}

fun failRequest(code: String, message: String): Nothing = HelperErrors.fail(code, message)
