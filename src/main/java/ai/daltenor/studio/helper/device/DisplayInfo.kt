package ai.daltenor.studio.helper.device

/** Il display predefinito: id, dimensioni reali in pixel, densita' e rotazione (0..3). */
data class DisplayInfo(
    val displayId: Int,
    val width: Int,
    val height: Int,
    val densityDpi: Int,
    val rotation: Int,
)
