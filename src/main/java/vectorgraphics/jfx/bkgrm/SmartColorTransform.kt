/*
 * Recolors document colors for a new background. When the two backgrounds' luminances differ by
 * more than 0.5, luminance is mirrored from one background to the other; otherwise the channels
 * are scaled by the target luminance. A list shares its average luminance, and greyscale drops hue
 * after either step.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.paint.Color

class SmartColorTransform(val sourceBackground: Color, val targetBackground: Color, val keepRelations: Boolean, val greyscale: Boolean) : ColorTransform {
    val bkg1 = LinearColor(sourceBackground)
    val bkg2 = LinearColor(targetBackground)

    val flip = Math.abs(bkg1.luminance - bkg2.luminance) > 0.5

    override fun transform(color: Color) : Color {
        // A single color uses its own luminance as the average.
        return transform(color, LinearColor(color).luminance)
    }
    
    override fun transform(colors: List<Color>): List<Color> {
        // An empty list has no average; nothing is transformed then
        val average = colors.stream().mapToDouble { LinearColor(it).luminance }.average().orElse(0.0)
        return colors.map { c -> transform(c, average) }
    }
    
    fun transform(sRGB: Color, averageLuminance: Double) : Color {
        var color = LinearColor(sRGB)
        if(flip) {
            if(keepRelations) {
                val delta = averageLuminance - bkg1.luminance
                val delta2 = color.luminance - averageLuminance
                // Example, from white to black: average 0.8 maps to 0.2, color 0.9 to 0.3 and
                // color 0.7 to 0.1.
                color = color.withLuminance(bkg2.luminance - delta + delta2)
            } else {
                val delta = color.luminance - bkg1.luminance
                color = color.withLuminance(bkg2.luminance - delta)
            }
        } else {
            // Example: a target luminance of 0.5 halves each linear channel.
            color = color.scaled(bkg2.luminance)
        }
        if(greyscale) {
            color = grey(color.luminance, color.opacity)
        }
        return color.sRGB()
    }
    
}
