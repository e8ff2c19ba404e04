/*
 * Builds a JavaFX node tree from a page read out of the sample PDF plus one directly made node of
 * each kind. It writes the tree into a new 200×200 page with FXPDPageContentStream, saves it, then
 * reads the file back through PDFFile. The checks look at the extracted text, the page's image
 * XObjects and the flattened node tree. Together they show that both the read content and the
 * hand-made nodes survive one write and read cycle.
 */
package vectorgraphics

import java.io.File
import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.text.Text
import javafx.scene.transform.Translate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import vectorgraphics.jfx.PDFFile
import vectorgraphics.pdf.FXPDPageContentStream

class PdfWriteTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun nodesWrittenIntoPage() {
        // The toolkit has to be running before the WritableImage below is created.
        startFx()
        val image = WritableImage(2, 2).apply { pixelWriter.setColor(0, 0, Color.YELLOW) }
        // A tree read from a PDF page, and one of each node kind made directly.
        val sample = PDFFile(File(dir, "sample.pdf").also { writeSamplePdf(it) })
        // The content is taken out of the sample before its document is closed, and only this node
        // tree is used from then on.
        val read = sample.getDiagram(0).content
        sample.document.close()
        // Read content keeps page-y negated, so the hand-made nodes use negative y to sit on the
        // same 200×200 page.
        val tree = Group(read,
            Rectangle(10.0, -60.0, 50.0, 40.0).apply { fill = Color.RED },
            Path(MoveTo(70.0, -20.0), LineTo(90.0, -80.0)).apply { stroke = Color.BLUE },
            Text(40.0, 30.0, "Hello").apply { transforms.add(Translate(20.0, -150.0)) },
            ImageView(image).apply { transforms.add(Translate(120.0, -40.0)) },
            Circle(150.0, -150.0, 10.0).apply { fill = Color.LIME })
        val file = File(dir, "out.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle(200f, 200f))
            doc.addPage(page)
            // The writer is closed inside the use block, before doc.save writes the file.
            FXPDPageContentStream(doc, page).apply { write(tree) }.close()
            doc.save(file)
        }

        val pdf = PDFFile(file)
        assertTrue(PDFTextStripper().getText(pdf.document).contains("Hello"))
        val resources = pdf.document.getPage(0).resources
        // The ImageView has to be stored as an image XObject among the page resources, not drawn
        // as vector shapes.
        assertTrue(resources.xObjectNames.any { resources.getXObject(it) is PDImageXObject })

        val nodes = pdf.getDiagram(0).content.descendants()
        val rects = nodes.filterIsInstance<Rectangle>().map { Pair(it.fill, Rectangle2D(it.x, it.y, it.width, it.height)) }
        // The hand-made rectangle returns unchanged; the sample's rectangle at PDF (10, 10, 50,
        // 40) returns with y = -(10 + 40) = -50.
        assertTrue(Pair(Color.RED, Rectangle2D(10.0, -60.0, 50.0, 40.0)) in rects)
        assertTrue(Pair(Color.RED, Rectangle2D(10.0, -50.0, 50.0, 40.0)) in rects)
        val paths = nodes.filterIsInstance<Path>()
        // "Hello" in Helvetica comes back as glyph outlines on its baseline at (60, -120).
        assertTrue(paths.any { Math.abs(it.boundsInParent.minX - 61.0) < 1.0 && Math.abs(it.boundsInParent.maxY + 120.0) < 0.5 })
        // The clip read from the sample is written too, so the green fill comes back in a clip group.
        assertTrue(nodes.any { g -> g is Group && g.clip != null && g.children.any { (it as? Rectangle)?.fill == Color.rgb(0, 255, 0) } })
        // Two elements match the hand-made MoveTo and LineTo; three elements match the sample's
        // moveTo and two lineTo calls.
        assertTrue(paths.any { it.stroke == Color.BLUE && it.elements.size == 2 })
        assertTrue(paths.any { it.stroke == Color.BLUE && it.elements.size == 3 })
        // The circle comes back as a Path, so only its lime fill identifies it.
        assertTrue(paths.any { it.fill == Color.LIME })
        // One ImageView comes from the sample's image, the other from the hand-made ImageView.
        assertEquals(2, nodes.count { it is ImageView })
        pdf.document.close()
    }
}
