package ai.daltenor.studio.helper.input

/** Un dito appoggiato: id stabile nel gesto e posizione in pixel dello schermo. */
data class Finger(val id: Int, val x: Float, val y: Float)
