package vectorgraphics.jfx.bkgrm

import javafx.scene.paint.Color
import kotlin.math.max
import kotlin.math.min

/**
 * Hue is clamped to 0 to 360 and the other values to 0 to 1, so out-of-range input is limited
 * rather than rejected.
 */
fun boundedHSB(h: Double, s: Double, b: Double, o: Double): Color {
    val h2 = min(360.0, max(0.0, h))
    val s2 = min(1.0, max(0.0, s))
    val b2 = min(1.0, max(0.0, b))
    val o2 = min(1.0, max(0.0, o))
    return Color.hsb(h2, s2, b2, o2)
}

/**
 * Euclidean distance of the red, green and blue channels: 0 for equal colors, √3 for black
 * against white.
 */
fun rgbL2(a: Color, b: Color): Double {
    val dr = a.red - b.red
    val dg = a.green - b.green
    val db = a.blue - b.blue
    return Math.sqrt(dr*dr + dg*dg + db*db)
}
