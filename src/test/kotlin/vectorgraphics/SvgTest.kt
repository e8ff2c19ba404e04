/*
 * Writes a small SVG file, loads it with load and checks how each element becomes a JavaFX node.
 * It covers viewBox bounds, group transforms, inherited and style-set paint, fill rules, missing
 * paint references and text placement. The same content is then passed through DocTransformer and
 * written to a PDF page. Only the absence of an exception is checked there, and the document is
 * never saved.
 */
package vectorgraphics

import java.io.File
import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.paint.Color
import javafx.scene.shape.FillRule
import javafx.scene.shape.Rectangle
import javafx.scene.shape.SVGPath
import javafx.scene.text.Text
import javafx.scene.transform.Translate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import vectorgraphics.jfx.SVGDiagram
import vectorgraphics.jfx.bkgrm.ColorIdentity
import vectorgraphics.jfx.bkgrm.DocTransformer
import vectorgraphics.jfx.bkgrm.KeepAll
import vectorgraphics.jfx.load
import vectorgraphics.pdf.FXPDPageContentStream

class SvgTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun svgBecomesNodes() {
        val file = File(dir, "drawing.svg")
        // The width and height (200×100 px) differ from the viewBox (400×200), so the bounds
        // assertion shows which one is used.
        file.writeText("""<?xml version="1.0"?>
            <!DOCTYPE svg PUBLIC "-//W3C//DTD SVG 1.1//EN" "http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd">
            <svg xmlns="http://www.w3.org/2000/svg" width="200px" height="100px" viewBox="0 0 400 200">
              <title>t</title>
              <g transform="translate(10, 20) scale(2)" fill="#00ff00">
                <circle cx="5" cy="5" r="4"/>
                <path d="M0 0 L10 0 L10 10 Z" fill-rule="evenodd" stroke="blue" stroke-width="3"/>
              </g>
              <rect x="1" y="2" width="30" height="40" style="fill: red; stroke:none"/>
              <polygon points="0,0 10,0 5,8" fill="url(#gradient)"/>
              <line x1="0" y1="0" x2="50" y2="50" stroke="black" fill="none"/>
              <text x="7" y="9" font-family="Serif" font-size="12">Hello</text>
            </svg>""")
        val diagram = load(file).getDiagram(0) as SVGDiagram
        // Bounds come from the viewBox, not from the width and height attributes.
        assertEquals(Rectangle2D(0.0, 0.0, 400.0, 200.0), diagram.bounds)

        val content = diagram.content
        val g = content.children[0] as Group
        // Both parts of the transform attribute are kept, in the same order, as separate
        // transforms.
        assertEquals("[Translate [x=10.0, y=20.0, z=0.0], Scale [x=2.0, y=2.0, z=1.0, pivotX=0.0, pivotY=0.0, pivotZ=0.0]]",
            g.transforms.toString())
        val circle = g.children[0] as SVGPath
        // The circle has no fill of its own, so it takes the group's #00ff00, which is Color.LIME.
        assertEquals(Color.LIME, circle.fill)
        // Bounds are local, before the group's transforms: cx 5 and r 4 give 1..9 on each axis,
        // size 8.
        assertEquals(Rectangle2D(1.0, 1.0, 8.0, 8.0), circle.layoutBounds.let { Rectangle2D(it.minX, it.minY, it.width, it.height) })
        val path = g.children[1] as SVGPath
        assertEquals(Color.LIME, path.fill)
        assertEquals(Color.BLUE, path.stroke)
        assertEquals(3.0, path.strokeWidth)
        // fill-rule="evenodd" maps to EVEN_ODD.
        assertEquals(FillRule.EVEN_ODD, path.fillRule)

        val rect = content.children[1] as Rectangle
        assertEquals(Color.RED, rect.fill)
        // "stroke:none" inside the style attribute gives a null stroke.
        assertNull(rect.stroke)
        assertEquals(Rectangle2D(1.0, 2.0, 30.0, 40.0), Rectangle2D(rect.x, rect.y, rect.width, rect.height))
        // The test expects black when the url(#gradient) fill names an id that no element in the
        // file has.
        assertEquals(Color.BLACK, (content.children[2] as SVGPath).fill)
        val line = content.children[3] as SVGPath
        // fill="none" gives a null fill rather than a transparent colour.
        assertNull(line.fill)
        assertEquals(Color.BLACK, line.stroke)
        val text = content.children[4] as Text
        assertEquals("Hello", text.text)
        assertEquals(12.0, text.font.size)
        // The text's x and y become a Translate of (7, 9) and not the node's own position.
        assertEquals(listOf(Translate(7.0, 9.0).toString()), text.transforms.map { it.toString() })

        // The same content is copied and written to a PDF page without an exception.
        DocTransformer(content, KeepAll(), ColorIdentity(), 0.5, true).transformFilter()
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            // PDPage() uses PDFBox's default page size.
            FXPDPageContentStream(doc, page).apply { write(content) }.close()
        }
    }
}
