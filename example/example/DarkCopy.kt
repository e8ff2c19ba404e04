package example

import java.io.File
import javafx.application.Platform
import javafx.scene.Group
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.transform.Translate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import vectorgraphics.jfx.bkgrm.BackgroundRemoval
import vectorgraphics.jfx.bkgrm.DocTransformer
import vectorgraphics.jfx.bkgrm.SmartColorTransform
import vectorgraphics.jfx.load
import vectorgraphics.pdf.FXPDPageContentStream

/**
 * Writes a dark copy of each diagram of a PDF, SVG or image file as one page of a new PDF.
 * Usage: DarkCopy IN OUT.pdf
 */
fun main(args: Array<String>) {
    if (args.size != 2) {
        println("Usage: DarkCopy IN OUT.pdf")
        return
    }
    // Images need the JavaFX toolkit.
    Platform.startup {}
    try {
        val container = try {
            load(File(args[0]))
        } catch (e: IllegalArgumentException) {
            println(e.message)
            return
        }
        PDDocument().use { document ->
            for (i in 0 until container.diagramCount) {
                val diagram = container.getDiagram(i)
                val bounds = diagram.bounds
                val dark = DocTransformer(diagram.content, BackgroundRemoval(bounds.width, bounds.height, Color.WHITE),
                    SmartColorTransform(Color.WHITE, Color.BLACK, true, false), 0.25, true).transformFilter()
                val background = Rectangle(bounds.minX, bounds.minY, bounds.width, bounds.height)
                background.fill = Color.BLACK
                // The writer puts JavaFX (x, y) at PDF (x, -y): the bounds' lower left goes to the origin.
                val page = Group(background, dark)
                page.transforms.add(Translate(-bounds.minX, -bounds.maxY))
                val pdPage = PDPage(PDRectangle(bounds.width.toFloat(), bounds.height.toFloat()))
                document.addPage(pdPage)
                val stream = FXPDPageContentStream(document, pdPage)
                stream.write(page)
                stream.close()
            }
            document.save(File(args[1]))
            println("Wrote ${container.diagramCount} page(s) to ${args[1]}")
        }
    } finally {
        Platform.exit()
    }
}
