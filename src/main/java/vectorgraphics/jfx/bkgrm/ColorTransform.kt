/*
 * Builds list and image mappings from one per-color mapping, so implementers supply only the
 * single-color method.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.paint.Color

/**
 * Maps single colors, color lists and images pixel by pixel to other colors.
 */
interface ColorTransform {

    fun transform(color: Color): Color

    fun transform(colors: List<Color>): List<Color> {
        return colors.map{ transform(it) }
    }

    fun transform(image: Image): WritableImage {
        // The output size truncates the source size, so an image 2.7 pixels wide gives width 2;
        // the source is left untouched.
        val out = WritableImage(image.width.toInt(), image.height.toInt())
        val reader = image.getPixelReader()
        val writer = out.getPixelWriter()
        // Row by row, each pixel is read, mapped and written to the same position.
        for (y in 0..<image.height.toInt()){
            for (x in 0..<image.width.toInt()){
                val color = reader.getColor(x, y)
                writer.setColor(x, y, transform(color))
            }
        }
        return out
    }

}
