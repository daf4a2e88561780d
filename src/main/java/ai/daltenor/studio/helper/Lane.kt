package ai.daltenor.studio.helper

/**
 * Dove gira una richiesta: INLINE sul thread della connessione, le altre ognuna sul proprio
 * thread, cosi' un gesto lungo o l'avvio della cattura non fermano il resto.
 */
enum class Lane {
    INLINE,
    TREE,
    INPUT,
    IME,
    CAPTURE,
}
