/*
 * Checks that load picks a reader from the file extension, returning PDFFile, SVGFile or
 * ImageFile, and rejects other extensions with IllegalArgumentException. It also checks that an
 * image file becomes one diagram whose content is a single ImageView sharing the file's image.
 */
package vectorgraphics

import java.awt.image.BufferedImage
import java.io.File
import javafx.geometry.Rectangle2D
import javafx.scene.image.ImageView
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import vectorgraphics.jfx.ImageDiagram
import vectorgraphics.jfx.ImageFile
import vectorgraphics.jfx.PDFFile
import vectorgraphics.jfx.SVGFile
import vectorgraphics.jfx.load

class LoadTest {
    /**
     * JUnit supplies a fresh temporary directory for each test.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun loadPicksReaderByExtension() {
        startFx()
        val pdf = File(dir, "a.pdf").also { writeSamplePdf(it) }
        val svg = File(dir, "b.svg").also { it.writeText("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>") }
        // The upper-case extension shows that the match ignores case.
        val png = File(dir, "c.PNG").also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val txt = File(dir, "d.txt").also { it.writeText("text") }

        val pdfFile = load(pdf)
        assertTrue(pdfFile is PDFFile)
        assertEquals(1, pdfFile.diagramCount)
        // A PDFFile prints as its file name.
        assertEquals("a.pdf", pdfFile.toString())
        assertTrue(load(svg) is SVGFile)
        assertEquals(1, load(svg).diagramCount)
        assertTrue(load(png) is ImageFile)
        // This is the exception DarkCopy catches to report an unreadable input.
        assertThrows(IllegalArgumentException::class.java) { load(txt) }
    }

    @Test
    fun imageFileIsOneImageView() {
        startFx()
        val png = File(dir, "c.png").also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val file = load(png) as ImageFile
        val diagram = file.getDiagram(0) as ImageDiagram
        assertSame(file.image, (diagram.content.children.single() as ImageView).image)
        // Image bounds start at the origin and match the pixel size, 3 × 2.
        assertEquals(Rectangle2D(0.0, 0.0, 3.0, 2.0), diagram.bounds)
    }
}
