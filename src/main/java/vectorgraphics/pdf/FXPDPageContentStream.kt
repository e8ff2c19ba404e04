/*
 * Translates a JavaFX node tree into PDF drawing operators on a PDFBox page content stream. write
 * walks the tree depth first, wrapping each clipped node in a save/restore pair, and hands text,
 * paths, rectangles, images and other shapes to writers. Those writers map node coordinates into
 * originNode's space and negate y as they emit, because PDF's y axis points up. A text object
 * stays open across consecutive Text nodes, tracked by font, and every other writer ends it first.
 * close must come last so that an open text object is ended before the stream closes.
 */
package vectorgraphics.pdf

import java.io.IOException

import javafx.embed.swing.SwingFXUtils
import javafx.geometry.Point2D
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.image.ImageView
import javafx.scene.shape.ArcTo
import javafx.scene.shape.ClosePath
import javafx.scene.shape.CubicCurveTo
import javafx.scene.shape.HLineTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.PathElement
import javafx.scene.shape.QuadCurveTo
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.scene.shape.VLineTo
import javafx.scene.text.Text
import javafx.scene.transform.Scale
import javafx.scene.transform.Transform
import javafx.scene.transform.Translate

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState

import vectorgraphics.jfx.toPath

class FXPDPageContentStream(val document: PDDocument, val page: PDPage, val stream: PDPageContentStream) {

    /**
     * Non-null exactly while a text object is open (beginText issued without endText); writeText
     * and endText keep the two in step.
     */
    var font: PDFont? = null
    var state = FXPDGraphicsState(PDGraphicsState(page.cropBox))

    //Written objects are relative to this node
    var originNode: Node = Group()

    @Throws(IOException::class)
    constructor(document: PDDocument, page: PDPage) :
            this(document, page, PDPageContentStream(document, page))


    fun test() {
    }

    /**
     * Maps node-local coordinates into originNode's space: node to scene, then back through the
     * inverse of originNode's scene transform. A node translated by (10, 5) under an origin
     * translated by (4, 0) gets (6, 5).
     */
    private fun relTransform(node: Node): Transform {
        val tn = node.localToSceneTransform
        val to = originNode.localToSceneTransform
        val ti = to.createInverse()
        return ti.createConcatenation(tn)
    }

    private fun clipShape(node: Node): Shape? {
        if (node.clip == null) return null
        if (node.clip is Shape) {
            //Subtracting an empty rectangle yields a detached copy of the clip shape
            return Shape.subtract(node.clip as Shape, Rectangle(0.0, 0.0))
        } else {
            val bounds = node.clip.boundsInLocal
            return Rectangle(bounds.minX, bounds.minY, bounds.width, bounds.height)
        }
    }


    @Throws(IOException::class)
    fun close() {

        endText()
        stream.close()

    }

    @Throws(IOException::class)
    private fun endText() {
        // Does nothing when no text object is open, so any operation can call it first.
        if (font != null) {
            stream.endText()
            font = null
        }
    }


    fun write(node: Node) {

        // A node's own clip, in its coordinates, is set between q and Q around the node, so the
        // clips of nested nodes narrow it further.
        val clip = clipShape(node)?.let { it as? Path ?: toPath(it) }
        // Clearing fill and stroke makes writePath's shade paint nothing, which leaves the path
        // for stream.clip. The detached clip gets the node's scene transform so that relTransform
        // places it like the node. Text is ended first because q may not appear inside a text
        // object.
        clip?.let {
            it.fill = null
            it.stroke = null
            it.transforms.add(node.localToSceneTransform)
            endText()
            stream.saveGraphicsState()
            writePath(it)
            stream.clip()
        }


        // Parent is tested first so containers recurse, and Text, Path and Rectangle are tested
        // before the generic Shape case.
        if (node is Parent) {
            node.childrenUnmodifiable.forEach { write(it) }
        } else if (node is Text) {
            writeText(node)
        } else if (node is Path) {
            writePath(node)
        } else if (node is Rectangle) {
            writeRectangle(node)
        } else if (node is ImageView) {
            writeImage(node)
        } else if (node is Shape) {
            writePath(toPath(node))
        }

        // Restoring the state saved for the clip drops it before the next sibling is written.
        if (clip != null) {
            endText()
            stream.restoreGraphicsState()
        }

    }

    fun writeText(text: Text) {

        val tr = relTransform(text)

        //Initialize text
        if (font != null && font?.name != text.font.name) {
            stream.endText()
            font = null
        }

        if (font == null) {
            val fontsize = text.font.size
            font = PDType1Font.HELVETICA
            stream.beginText()
            stream.setFont(font, fontsize.toFloat())
        }

        //transform
        stream.setTextMatrix(tr.toMatrix())
        // The text matrix carries the node's placement, and the Text's own x and y are applied as
        // an offset with y negated.
        stream.newLineAtOffset(text.x.toFloat(), -text.y.toFloat())

        state.setNonStrokingColor(text.fill, stream)

        //write
        try {
            // Any exception is printed and the text skipped, so the rest of the page is still
            // written.
            stream.showText(text.text)
        } catch (exc: Exception) {
            exc.printStackTrace()
        }


        println("Write text ${text.text}")
    }


    fun writePath(path: Path) {


        endText()

        val tr = relTransform(path)

        // Tracks the last transformed end point; every coordinate goes through relTransform, then
        // x() and y().
        var absPos = Point2D(0.0, 0.0)

        path.elements.forEach { c ->

            if (c is MoveTo) {
                absPos = tr.transform(Point2D(c.x, c.y))
                stream.moveTo(absPos.x.x(), absPos.y.y())
            } else if (c is LineTo) {
                absPos = tr.transform(Point2D(c.x, c.y))
                stream.lineTo(absPos.x.x(), absPos.y.y())
            } else if (c is HLineTo) {
                log("Warning: HLine not supported")
            } else if (c is VLineTo) {
                log("Warning: VLine not supported")
            } else if (c is CubicCurveTo) {
                absPos = tr.transform(Point2D(c.x, c.y))
                val ctrl1 = tr.transform(Point2D(c.controlX1, c.controlY1))
                val ctrl2 = tr.transform(Point2D(c.controlX2, c.controlY2))
                stream.curveTo(ctrl1.x.x(), ctrl1.y.y(), ctrl2.x.x(), ctrl2.y.y(), absPos.x.x(), absPos.y.y())
            } else if (c is QuadCurveTo) {
                // Quadratic curves and arcs become a straight line to their end point so the path
                // stays connected, while horizontal and vertical lines emit nothing.
                absPos = tr.transform(Point2D(c.x, c.y))
                stream.lineTo(absPos.x.x(), absPos.y.y())
                log("Warning: QuadCurve not supported")
            } else if (c is ArcTo) {
                absPos = tr.transform(Point2D(c.x, c.y))
                stream.lineTo(absPos.x.x(), absPos.y.y())
                log("Warning: Arc not supported")
            } else if (c is ClosePath) {
                stream.closePath()
            }

        }

        shade(path)

    }


    fun writeRectangle(rect: Rectangle) {

        endText()

        // Only the scale and translation terms of the transform are used below.
        if (rect.fill == null && rect.stroke == null)
            return

        val tr = relTransform(rect)

        // The bottom edge becomes the PDF lower-left corner after the flip: y=10 and height=20
        // under identity give y=-30 and height 20, which covers -30..-10, the mirror of 10..30.
        stream.addRect(
            (rect.x * tr.mxx + tr.tx).toFloat(),
            ((rect.y + rect.height) * tr.myy + tr.ty).y(),
            (rect.width * tr.mxx).toFloat(),
            (rect.height * tr.myy).toFloat())

        shade(rect)

    }


    //By default, the flip is done at draw-time (i.e. when you write into the document)
    protected fun Double.y() = -this.toFloat()
    protected fun Double.x() = this.toFloat()

    /**
     * A shape with both fill and stroke uses the single fill-and-stroke operator; one with neither
     * leaves the path unpainted.
     */
    protected fun shade(shape: Shape) {

        if (shape.fill != null && shape.stroke != null) {
            state.setStrokingColor(shape.stroke, stream)
            state.setNonStrokingColor(shape.fill, stream)
            stream.fillAndStroke()
            log("Fille & Stroke $shape")
        } else if (shape.fill != null) {
            state.setNonStrokingColor(shape.fill, stream)
            stream.fill()
            log("Fill $shape")
        } else if (shape.stroke != null) {
            state.setStrokingColor(shape.stroke, stream)
            stream.stroke()
            log("Stroke $shape")
        }

    }


    fun writeImage(view: ImageView) {

        endText()

        // A PDF image fills the unit square, so it is scaled to the pixel size. The translation by
        // one, taken together with the y-flip in toMatrix, sends image row v=0 to node y=height
        // and v=1 to y=0.
        val scale = Scale(view.image.width, view.image.height)
        val flip = Translate(0.0, 1.0)

        val tr = relTransform(view)
            .createConcatenation(scale)
            .createConcatenation(flip)

        val matrix = tr.toMatrix()

        val image = SwingFXUtils.fromFXImage(view.image, null)
        val pdimage = LosslessFactory.createFromImage(document, image)

        stream.drawImage(pdimage, matrix)

    }


    private fun log(text: String) {
        println(text)
    }

}
