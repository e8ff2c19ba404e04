package vectorgraphics.pdf

import javafx.scene.paint.Paint
import javafx.scene.shape.Shape
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin

import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState

/**
 * Reads a PDF graphics state as JavaFX line settings, and writes JavaFX paints into a PDF stream
 * while keeping them in the state.
 */
class FXPDGraphicsState(val state: PDGraphicsState) {

    /**
     * Path points arrive already mapped by the CTM, so widths and dashes are scaled by it too:
     * by the square root of its determinant, which is the factor of a uniform scale.
     */
    private val ctmScale: Double
        get() {
            val m = state.currentTransformationMatrix
            return Math.sqrt(Math.abs(m.scaleX.toDouble() * m.scaleY - m.shearX.toDouble() * m.shearY))
        }

    // PDF line caps 0/1/2
    val strokeLineCap: StrokeLineCap
        get() = when (state.lineCap) {
            1 -> StrokeLineCap.ROUND
            2 -> StrokeLineCap.SQUARE
            else -> StrokeLineCap.BUTT
        }

    // PDF line joins 0/1/2
    val strokeLineJoin: StrokeLineJoin
        get() = when (state.lineJoin) {
            1 -> StrokeLineJoin.ROUND
            2 -> StrokeLineJoin.BEVEL
            else -> StrokeLineJoin.MITER
        }

    val strokeWidth: Double
        get() = state.lineWidth * ctmScale

    /**
     * An empty dash array leaves the line solid.
     */
    fun applyDash(shape: Shape) {
        val pattern = state.lineDashPattern
        val scale = ctmScale
        shape.strokeDashArray.setAll(pattern.dashArray.map { it * scale })
        shape.strokeDashOffset = pattern.phase * scale
    }

    fun setStrokingColor(paint: Paint, stream: PDPageContentStream) {
        val color = paint.pdPaint()
        stream.setStrokingColor(color)
        state.strokingColor = color
    }

    fun setNonStrokingColor(paint: Paint, stream: PDPageContentStream) {
        val color = paint.pdPaint()
        stream.setNonStrokingColor(color)
        state.nonStrokingColor = color
    }
}
