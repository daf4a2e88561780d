package ai.daltenor.studio.helper.protocol

/**
 * Errore di una richiesta: diventa la risposta `{"id":..,"error":{"code":..,"message":..}}`.
 */
class HelperException(val code: String, message: String) : RuntimeException(message)
