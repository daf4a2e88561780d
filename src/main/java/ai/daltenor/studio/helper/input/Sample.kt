package ai.daltenor.studio.helper.input

/** Un istante del gesto: [t] in ms dall'inizio e le posizioni (x, y) delle dita giu' in quel momento. */
class Sample(val t: Long, val fingers: List<Pair<Double, Double>>)
