/*
 * Shared test helpers: a one-time JavaFX start, a TrueType font stream from PDFBox's bundled
 * resources, and a pre-order flattening of a node tree. There is also a builder for an axial
 * shading and a writer for the sample PDF. The sample writer uses axialShading for its pattern
 * fill, and PdfWriteTest reads its output.
 */
package vectorgraphics

import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File
import javafx.application.Platform
import javafx.scene.Group
import javafx.scene.Node
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.util.Matrix

/**
 * Platform.startup throws if the toolkit is already running, so the lazy property makes sure it is
 * called at most once.
 */
private val fxStarted: Unit by lazy { Platform.startup {} }

/** Loading an Image needs the JavaFX toolkit, started once for all tests. */
fun startFx() = fxStarted

/**
 * The font is read from inside the PDFBox jar; if the resource is absent, !! throws a
 * NullPointerException.
 */
fun ttfStream() = PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")!!

/**
 * The node comes first, then its children depth-first; only Group children are followed, so other
 * parent types appear as leaves.
 */
fun Node.descendants(): List<Node> = listOf(this) + ((this as? Group)?.children?.flatMap { it.descendants() } ?: emptyList())

/** An axial shading from (10, 0) to (110, 0), from c0 to c1. */
fun axialShading(space: PDColorSpace, c0: FloatArray, c1: FloatArray): PDShadingType2 {
    // Type 2 exponential function over domain [0, 1] with N = 1, so colours interpolate linearly:
    // at t = 0.5, red to blue gives (0.5, 0, 0.5).
    val function = COSDictionary()
    function.setInt(COSName.FUNCTION_TYPE, 2)
    function.setItem(COSName.DOMAIN, COSArray().apply { setFloatArray(floatArrayOf(0f, 1f)) })
    function.setItem(COSName.C0, COSArray().apply { setFloatArray(c0) })
    function.setItem(COSName.C1, COSArray().apply { setFloatArray(c1) })
    function.setInt(COSName.N, 1)
    // The shading dictionary starts empty, so the shading type is set explicitly.
    val shading = PDShadingType2(COSDictionary())
    shading.shadingType = PDShading.SHADING_TYPE2
    shading.colorSpace = space
    // Axis coordinates are x0, y0, x1, y1.
    shading.coords = COSArray().apply { setFloatArray(floatArrayOf(10f, 0f, 110f, 0f)) }
    shading.function = PDFunctionType2(function)
    return shading
}

/**
 * A 200×200 page: a red filled rectangle; a blue dashed path of width 3 with round caps under a
 * 2× scale; "Hi" in Helvetica (not embedded) at (20, 150); "Ok" in an embedded TrueType font at
 * (100, 150); a 4×4 image with a soft mask at (120, 20); a red-to-blue axial shading, moved by
 * (5, 180), filling 10,170,100,20; a green fill inside a 100,100,50,30 clip.
 */
fun writeSamplePdf(file: File) {
    PDDocument().use { doc ->
        val page = PDPage(PDRectangle(200f, 200f))
        doc.addPage(page)
        val ttf = PDType0Font.load(doc, ttfStream())
        val pixels = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
        // The two left columns are opaque green and the two right columns are blue with alpha
        // 0x80, so the image needs a soft mask.
        for (y in 0 until 4) for (x in 0 until 4) pixels.setRGB(x, y, if (x < 2) 0xff00ff00.toInt() else 0x800000ff.toInt())
        val image = LosslessFactory.createFromImage(doc, pixels)
        PDPageContentStream(doc, page).use { s ->
            s.setNonStrokingColor(Color.RED)
            s.addRect(10f, 10f, 50f, 40f)
            s.fill()
            // Saving and restoring the state keeps the scale, width, cap and dash on this path
            // only.
            s.saveGraphicsState()
            // Under the 2× scale the path runs (20, 120), (100, 120), (100, 160) in page units,
            // with an effective width of 6.
            s.transform(Matrix.getScaleInstance(2f, 2f))
            s.setStrokingColor(Color.BLUE)
            s.setLineWidth(3f)
            s.setLineCapStyle(1)
            // The dash is 4 on and 2 off, starting at phase 0.
            s.setLineDashPattern(floatArrayOf(4f, 2f), 0f)
            s.moveTo(10f, 60f)
            s.lineTo(50f, 60f)
            s.lineTo(50f, 80f)
            s.stroke()
            s.restoreGraphicsState()
            s.setNonStrokingColor(Color.BLACK)
            s.beginText()
            s.setFont(PDType1Font.HELVETICA, 12f)
            s.newLineAtOffset(20f, 150f)
            s.showText("Hi")
            s.endText()
            s.beginText()
            s.setFont(ttf, 12f)
            s.newLineAtOffset(100f, 150f)
            s.showText("Ok")
            s.endText()
            // The 4×4 image is stretched to 40×40 at (120, 20).
            s.drawImage(image, 120f, 20f, 40f, 40f)
            val pattern = PDShadingPattern().apply { shading = axialShading(PDDeviceRGB.INSTANCE, floatArrayOf(1f, 0f, 0f), floatArrayOf(0f, 0f, 1f)) }
            // The pattern matrix moves the shading axis to run from (15, 180) to (115, 180) on the
            // page.
            pattern.setMatrix(AffineTransform.getTranslateInstance(5.0, 180.0))
            // The pattern is added to the page resources under a returned name and used through a
            // pattern colour space over DeviceRGB.
            s.setNonStrokingColor(PDColor(page.resources.add(pattern), PDPattern(null, PDDeviceRGB.INSTANCE)))
            s.addRect(10f, 170f, 100f, 20f)
            s.fill()
            s.saveGraphicsState()
            s.addRect(100f, 100f, 50f, 30f)
            // The clip limits the following 90..190 fill to the 100..150 × 100..130 area.
            s.clip()
            // java.awt.Color.GREEN is (0, 255, 0), the colour PdfWriteTest looks for inside a clip
            // group.
            s.setNonStrokingColor(Color.GREEN)
            s.addRect(90f, 90f, 100f, 100f)
            s.fill()
            // Restoring the state removes the clip.
            s.restoreGraphicsState()
        }
        doc.save(file)
    }
}
