/*
 * Tests PDF import. A sample page becomes JavaFX nodes with y negated: filled and dashed strokes,
 * a clip group, glyphs as Text or outlines, an axial shading as LinearGradient, and an image with
 * a soft mask. Other tests check which Type0 glyphs become empty Text, glyph outlines for TrueType
 * and Type0 fonts, and that VGFontManager returns one cached JavaFX font for an embedded font.
 */
package vectorgraphics

import java.io.File
import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.image.ImageView
import javafx.scene.paint.Color
import javafx.scene.paint.LinearGradient
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.StrokeLineCap
import javafx.scene.text.Text
import javafx.scene.text.Font
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray
import org.apache.pdfbox.util.Matrix
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding
import org.apache.pdfbox.rendering.GlyphManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import vectorgraphics.jfx.PDFFile
import vectorgraphics.jfx.PDFPage
import vectorgraphics.jfx.load
import vectorgraphics.pdf.VGFontManager
import vectorgraphics.pdf.jfxShading

class PdfPageTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun pageBecomesNodes() {
        startFx()
        val file = File(dir, "sample.pdf")
        writeSamplePdf(file)
        val container = load(file)
        val diagram = container.getDiagram(0) as PDFPage
        // The page is 200 × 200; with y negated, its bounds span -200 to 0.
        assertEquals(Rectangle2D(0.0, -200.0, 200.0, 200.0), diagram.bounds)
        val content = diagram.content
        val nodes = content.descendants()

        val red = content.children[0] as Rectangle
        assertEquals(Color.RED, red.fill)
        // The y range -50 to -10 is the PDF range 10 to 50 negated.
        assertEquals(Rectangle2D(10.0, -50.0, 50.0, 40.0), Rectangle2D(red.x, red.y, red.width, red.height))

        val blue = content.children[1] as Path
        assertEquals(Color.BLUE, blue.stroke)
        // The stroke width is the line width times the CTM scale, a computed double, hence the
        // tolerance.
        assertEquals(6.0, blue.strokeWidth, 1e-6)
        assertEquals(StrokeLineCap.ROUND, blue.strokeLineCap)
        assertEquals(listOf(8.0, 4.0), blue.strokeDashArray.toList())

        val clipGroup = content.children.last() as Group
        // A clip comes back as a Group, the last child, whose clip is a Rectangle around the
        // clipped content.
        val clip = clipGroup.clip as Rectangle
        assertEquals(Rectangle2D(100.0, -130.0, 50.0, 30.0), Rectangle2D(clip.x, clip.y, clip.width, clip.height))
        assertEquals(Color.rgb(0, 255, 0), (clipGroup.children.single() as Rectangle).fill)

        // "Hi" in Helvetica, with no JavaFX font of that name, comes as glyph outlines on the
        // baseline at (20, 150); "Ok" in the embedded font as Text or outlines.
        val glyphs = content.children.subList(2, 6)
        assertTrue(glyphs.all { it is Path || it is Text })
        val h = glyphs[0] as Path
        assertTrue(h.elements.isNotEmpty())
        // The glyph may start a little right of the pen, so x gets a 2-unit tolerance. The bottom
        // of "H" sits on the baseline, y 150 negated.
        assertEquals(20.0, h.boundsInParent.minX, 2.0)
        assertEquals(-150.0, h.boundsInParent.maxY, 0.5)
        assertEquals(Color.BLACK, h.fill)

        // The shaded rectangle is the second-to-last child, just before the clip group.
        val shaded = content.children[content.children.size - 2] as Rectangle
        val gradient = shaded.fill as LinearGradient
        assertEquals(listOf(15.0, -180.0, 115.0), listOf(gradient.startX, gradient.startY, gradient.endX))
        assertEquals(Color.RED, gradient.stops.first().color)
        assertEquals(Color.BLUE.blue, gradient.stops.last().color.blue, 0.02)
        // A grey shading's outputs are read as grey.
        val grey = axialShading(PDDeviceGray.INSTANCE, floatArrayOf(0f), floatArrayOf(1f)).jfxShading(Matrix()) as LinearGradient
        assertEquals(Color.BLACK, grey.stops.first().color)
        assertEquals(listOf(0.99, 0.99), grey.stops.last().color.let { listOf(it.red, it.blue) }.map { Math.round(it * 100) / 100.0 })

        // The soft mask makes the right half of the image half transparent.
        val view = nodes.filterIsInstance<ImageView>().single()
        assertEquals(Rectangle2D(120.0, -60.0, 40.0, 40.0), view.boundsInParent.let { Rectangle2D(it.minX, it.minY, it.width, it.height) })
        assertEquals(1.0, view.image.pixelReader.getColor(0, 0).opacity, 0.01)
        // Column 3 lies in the half the mask makes half transparent.
        assertEquals(0.5, view.image.pixelReader.getColor(3, 0).opacity, 0.01)
        // The document stays open while the container is in use.
        assertEquals(1, container.diagramCount)
    }

    @Test
    fun glyphsWithoutUnicodeBecomeEmptyText() {
        // Type0 fonts of a family JavaFX knows come as Text. A space is looked up in the unicode
        // cmap, which a subset lacks; glyph 0 has no entry in it; a CFF-based descendant has none.
        val file = File(dir, "glyphs.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle(200f, 200f))
            doc.addPage(page)
            val subset = PDType0Font.load(doc, ttfStream())
            val full = PDType0Font.load(doc, ttfStream(), false)
            val cff = PDType0Font.load(doc, ttfStream(), false)
            // Setting the descendant's subtype to CIDFontType0 makes this font count as CFF-based.
            cff.descendantFont.cosObject.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE0)
            // All three fonts take the JavaFX default family, so their glyphs come back as Text.
            for (font in listOf(subset, full, cff)) font.fontDescriptor.fontFamily = Font.getDefault().family
            PDPageContentStream(doc, page).use { s ->
                s.beginText()
                s.newLineAtOffset(20f, 20f)
                s.setFont(subset, 12f)
                s.showText("O k")
                s.setFont(full, 12f)
                // Glyph 0 is written raw, since showText would encode characters.
                s.appendRawCommands("<0000> Tj\n")
                s.setFont(cff, 12f)
                s.showText(" ")
                s.endText()
            }
            doc.save(file)
        }
        val pdf = PDFFile(file)
        // In order: "O", the subset's space as "", "k", glyph 0 as "" and the CFF font's space as
        // "".
        assertEquals(listOf("O", "", "k", "", ""), pdf.getDiagram(0).content.children.map { (it as Text).text })
        // PDFFile keeps its document open, so the test closes it.
        pdf.document.close()
    }

    @Test
    fun fontsOfEachKind() {
        PDDocument().use { doc ->
            val trueType = PDTrueTypeFont.load(doc, ttfStream(), WinAnsiEncoding.INSTANCE)
            val type0 = PDType0Font.load(doc, ttfStream())
            val glyphs = GlyphManager()
            assertFalse(glyphs.path(trueType, 'A'.code)!!.bounds2D.isEmpty)
            // The two bytes from encode form one code, high byte first.
            assertFalse(glyphs.path(type0, type0.encode("A").let { (it[0].toInt() shl 8) or it[1].toInt() })!!.bounds2D.isEmpty)

            // An embedded font of a family JavaFX doesn't know is loaded once, then found again.
            trueType.fontDescriptor.fontFamily = "No Such Family"
            val fonts = VGFontManager()
            val font = fonts.fxFont(trueType, 1.0)
            assertNotNull(font)
            // A second request for the same font and size returns the same cached instance.
            assertSame(font, fonts.fxFont(trueType, 1.0))
        }
    }
}
