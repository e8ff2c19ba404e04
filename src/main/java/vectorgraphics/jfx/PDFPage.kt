/*
 * Presents one PDF page as a diagram. Each read of content renders the page into a new JavaFX
 * group through FXStreamEngine, and bounds come from the page's crop box.
 */
package vectorgraphics.jfx

import javafx.geometry.Rectangle2D
import javafx.scene.Group
import org.apache.pdfbox.pdmodel.PDPage
import vectorgraphics.pdf.FXStreamEngine

class PDFPage(val page: PDPage) : Diagram()
{
    override val content: Group
        get()
        {
            return FXStreamEngine(page).createScene()
        }

    override val bounds: Rectangle2D
        get()
        {
            val cropBox = page.cropBox
            // The top edge is set to minus upperRightY. A 612 by 792 crop box at the origin gives
            // (0, -792, 612, 792), which spans y from -792 to 0.
            return Rectangle2D(cropBox.lowerLeftX.toDouble(), -(cropBox.upperRightY.toDouble()),
                cropBox.width.toDouble(), cropBox.height.toDouble())
        }
}
