/*
 * Converts colours, shadings and transforms between PDFBox and JavaFX. Matrices change sign on
 * their y-related terms to match the y-flip applied when writing pages. Paint conversion is
 * partial, and unsupported cases become black.
 */
package vectorgraphics.pdf

import java.io.IOException

import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Paint
import javafx.scene.paint.Stop
import javafx.scene.transform.Affine
import javafx.scene.transform.Transform

import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType1
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType4
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType5
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType6
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType7
import org.apache.pdfbox.util.Matrix

fun PDColor.jfxPaint(alpha: Double): Paint {

    // A shading pattern becomes a paint through jfxShading, or black if it has no shading; a
    // tiling pattern falls through to the RGB conversion below.
    if(colorSpace is PDPattern) {

        val pattern = (colorSpace as PDPattern).getPattern(this)

        if(pattern is PDTilingPattern) {
            //Sorry, can't do this
        } else {

            pattern as PDShadingPattern

            pattern.shading?.let {
                return it.jfxShading(pattern.matrix)
            }

            return Color.BLACK
        }

    }

    try {
        // toRGB packs red, green and blue into an int, and only those three components are read,
        // with opacity taken from the alpha argument.
        val cAWT = java.awt.Color(toRGB(), true)
        return Color.rgb(cAWT.red, cAWT.green, cAWT.blue, alpha)
    } catch (exc: UnsupportedOperationException) {
        println("Unknown color $this in space ${colorSpace.javaClass}")
        return Color.BLACK
    }

}


fun PDShading.jfxShading(matrix: Matrix): Paint {

    // Only axial shadings (type 2) become a gradient.
    if (this is PDShadingType1) {

        return Color.BLACK

    } else if (this is PDShadingType2) {

        val coordValues = toFloatArray(coords)
        // The pattern matrix maps the coords into the page's user space.
        val p0 = matrix.transformPoint(coordValues[0], coordValues[1])
        val p1 = matrix.transformPoint(coordValues[2], coordValues[3])

        val stops = arrayListOf<Stop>()

        // Samples the shading function from 0 in steps of 0.01, about a hundred stops, to
        // approximate its colour curve.
        var x = 0.0
        while(x <= 1) {
            val rgb = colorSpace.toRGB(evalFunction(x.toFloat()))
            // The function outputs are converted from the shading's colour space to red, green and
            // blue, always fully opaque.
            stops.add(Stop(x, Color(rgb[0].toDouble(), rgb[1].toDouble(), rgb[2].toDouble(), 1.0)))
            x += 0.01
        }

        // y is negated for JavaFX's downward axis, and proportional is false, so the end points
        // are absolute coordinates.
        return LinearGradient(p0.x.toDouble(), -p0.y.toDouble(), p1.x.toDouble(), -p1.y.toDouble(), false, CycleMethod.NO_CYCLE, stops)

    } else if (this is PDShadingType3) {

        return Color.BLACK

    } else if (this is PDShadingType4) {

        return Color.BLACK

    } else if (this is PDShadingType5) {

        return Color.BLACK

    } else if (this is PDShadingType6) {

        return Color.BLACK

    } else if (this is PDShadingType7) {

        return Color.BLACK

    } else {
        return Color.BLACK
    }


}

/**
 * Each entry must be a COSNumber or the cast throws ClassCastException; an empty array gives an
 * empty result.
 */
fun toFloatArray(array: COSArray): FloatArray {
    val count = array.size()
    val result = FloatArray(count)
    for (i in 0 until count) {
        val base = array[i]
        result[i] = (base as COSNumber).floatValue()
    }
    return result
}

fun Matrix.toAffine(): Affine {
    return Affine(scaleX.toDouble(), -shearX.toDouble(), translateX.toDouble(),
            -shearY.toDouble(), scaleY.toDouble(), -translateY.toDouble())
}

/**
 * Conjugates the transform with a y-flip: the off-diagonal terms and ty change sign, so
 * Translate(0, 5) becomes a PDF translation of (0, -5).
 */
fun Transform.toMatrix(): Matrix {
    return Matrix(mxx.toFloat(), -myx.toFloat(), -mxy.toFloat(), myy.toFloat(),
            tx.toFloat(), -ty.toFloat())
}

/**
 * Only a Color converts, to DeviceRGB with its opacity dropped; any other Paint, such as a
 * gradient, becomes black.
 */
fun Paint.pdPaint(): PDColor {

    if (this is Color) {

        try {
            return PDColor(floatArrayOf(red.toFloat(), green.toFloat(), blue.toFloat()), PDColorSpace.create(COSName.DEVICERGB))
        } catch (e: IOException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    return PDColor(floatArrayOf(0f, 0f, 0f), PDColorSpace.create(COSName.DEVICERGB))

}
