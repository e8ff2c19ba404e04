/*
 * Represents a color by linear-light RGB channels decoded from sRGB, derives luminance, hue,
 * saturation and brightness from those channels, and makes modified copies; sRGB() encodes the
 * result back. Instances never change: every with* and scaled call returns a new color. withHue
 * and withSaturation go through fromHSB and then restore the original luminance unless told not
 * to.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.paint.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class LinearColor {
    /**
     * These are linear channels, and scaling may push them outside [0, 1], which only sRGB()
     * clamps.
     */
    val red: Double
    val green: Double
    val blue: Double
    val opacity: Double

    constructor(sRGB: Color) {
        red = reverseTransform(sRGB.red)
        green = reverseTransform(sRGB.green)
        blue = reverseTransform(sRGB.blue)
        opacity = sRGB.opacity
    }

    constructor(red: Double, green: Double, blue: Double, opacity: Double) {
        this.red = red
        this.green = green
        this.blue = blue
        this.opacity = opacity
    }

    /**
     * Rec. 709 weights on linear channels, so pure linear green gives 0.7152.
     */
    val luminance: Double get() = 0.2126*red + 0.7152*green + 0.0722*blue
    
    val saturation: Double get() {
        val cmax = max(max(red, green), blue)
        val cmin = min(min(red, green), blue)
        return if (cmax != 0.0) (cmax-cmin)/cmax else 0.0
    }
    
    val hue: Double get() {
        val cmax = max(max(red, green), blue)
        val cmin = min(min(red, green), blue)
        // Greys return 0 here, since cmax - cmin below would be zero.
        if (saturation == 0.0) return 0.0
        val redc = (cmax - red) / (cmax - cmin)
        val greenc = (cmax - green) / (cmax - cmin)
        val bluec = (cmax - blue) / (cmax - cmin)
        // Example: (1, 0.5, 0) gives redc 0, greenc 0.5 and bluec 1; red is the max, so (1 - 0.5)
        // / 6 ≈ 0.0833.
        var hue = when {
            red == cmax -> bluec - greenc
            green == cmax -> 2.0 + redc - bluec
            else -> 4.0 + greenc - redc
        } / 6.0
        if (hue<0) hue += 1.0
        return hue
    }
    
    val brightness: Double get() = Math.max(Math.max(red, green), blue)

    fun withRed(red: Double) = LinearColor(red, green, blue, opacity)

    fun withGreen(green: Double) = LinearColor(red, green, blue, opacity)

    fun withBlue(blue: Double) = LinearColor(red, green, blue, opacity)

    /**
     * Scaling all channels scales luminance by the same factor, so going from 0.2 to 0.5
     * multiplies by 2.5. Black cannot be scaled and becomes grey.
     */
    fun withLuminance(luminance: Double) = if(this.luminance == 0.0) grey(luminance, opacity) else scaled(luminance / this.luminance)
    
    fun withBrightness(brightness: Double) = fromHSB(hue, saturation, brightness, opacity)

    fun withHue(hue: Double, keepLuminance: Boolean = true) = fromHSB(hue, saturation, brightness, opacity).run { if(keepLuminance) withLuminance(this@LinearColor.luminance) else this }

    fun withSaturation(saturation: Double, keepLuminance: Boolean = true) = fromHSB(hue, saturation, brightness, opacity).run { if(keepLuminance) withLuminance(this@LinearColor.luminance) else this }

    fun scaled(fac: Double) = LinearColor(red*fac, green*fac, blue*fac, opacity)
    
    /**
     * Each channel is encoded back to sRGB. Color.color rejects components outside [0, 1], so each
     * is clamped.
     */
    fun sRGB(): Color = Color.color(min(1.0, max(0.0, transform(red))), min(1.0, max(0.0, transform(green))), min(1.0, max(0.0, transform(blue))), min(1.0, max(0.0, opacity)))

    /**
     * sRGB decoding curve: linear below 0.04045, a 2.4 power above.
     */
    private fun reverseTransform(sRGB: Double) = if (sRGB <= 0.04045) sRGB / 12.92 else ((sRGB+0.055)/1.055).pow(2.4)

    private fun transform(linear: Double) = if (linear <= 0.0031308) 12.92*linear else 1.055*linear.pow(1/2.4) - 0.055
}

/**
 * A grey whose three linear channels, and so its luminance, equal the given luminance.
 */
fun grey(luminance: Double, opacity: Double) = LinearColor(luminance, luminance, luminance, opacity)

/**
 * Inverse of LinearColor's hue (in [0, 1)), saturation and brightness on the linear channels.
 */
fun fromHSB(hue: Double, saturation: Double, brightness: Double, opacity: Double): LinearColor {
    // Wraps any hue into [0, 1) and splits it into six sectors. Example: hue 0.0833 with
    // saturation 1 and brightness 1 gives h 0.5, sector 0, f 0.5, t 0.5 and p 0, so (1, 0.5, 0).
    val h = (hue - Math.floor(hue)) * 6.0
    val sector = h.toInt() % 6
    val f = h - Math.floor(h)
    val p = brightness * (1.0 - saturation)
    val q = brightness * (1.0 - saturation * f)
    val t = brightness * (1.0 - saturation * (1.0 - f))
    return when (sector) {
        0 -> LinearColor(brightness, t, p, opacity)
        1 -> LinearColor(q, brightness, p, opacity)
        2 -> LinearColor(p, brightness, t, opacity)
        3 -> LinearColor(p, q, brightness, opacity)
        4 -> LinearColor(t, p, brightness, opacity)
        else -> LinearColor(brightness, p, q, opacity)
    }
}
