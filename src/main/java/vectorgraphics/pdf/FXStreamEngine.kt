/*
 * Renders a PDF page into a JavaFX scene graph by receiving the drawing callbacks of PDFBox's
 * graphics stream engine. createScene runs processPage, and each callback turns PDF operators into
 * nodes under root. Path operators build an active shape, either a Path with flipped Y or a
 * Rectangle; fill, stroke and fill-and-stroke paint it, and showShape appends it to the open clip
 * group or root, merging it with an equal previous shape that carries the other paint. clip
 * consumes the active shape and opens a new clipped Group that receives later nodes until a
 * full-page clip or an image closes it. Glyphs become Text nodes when the font manager supplies an
 * FX font, otherwise glyph outline paths.
 */
package vectorgraphics.pdf

import java.awt.Color
import java.awt.geom.Point2D
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Group
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.shape.ClosePath
import javafx.scene.shape.CubicCurveTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.PathElement
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.scene.text.Text
import javafx.scene.transform.Scale
import javafx.scene.transform.Translate
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix
import org.apache.pdfbox.util.Vector
import vectorgraphics.jfx.equalShapes
import vectorgraphics.jfx.getShape

class FXStreamEngine(page: PDPage): PDFGraphicsStreamEngine(page) {

    /**
     * Top-level group returned by createScene; every clip group is added here as a direct child.
     */
    var root = Group()
    /**
     * Collects clip indicators in debug mode; it is appended to root only after the page is
     * processed, so it lies above all page content.
     */
    val debugOverlay = Group()
    /**
     * Group that receives new nodes while a clip is in effect; null sends them straight to root.
     */
    var clipRoot : Group? = null
    /**
     * Shape built by the current path operators, either activePath or a Rectangle from
     * appendRectangle; painting, clipping or ending the path sets it back to null.
     */
    var activeShape : Shape? = null
    /**
     * Path that updateCurrentPath appends elements to.
     */
    var activePath : Path? = null
    /**
     * Last shape installed as a clip, compared against new clips so an identical one is skipped.
     */
    var activeClip : Shape? = null

    /**
     * End point of the last path element, reported through getCurrentPoint.
     */
    var currentPoint : Point2D.Float = Point2D.Float()
    val fontManager = VGFontManager()

    var debug: Boolean = false

    override fun getCurrentPoint(): Point2D = currentPoint

    /**
     * Runs the whole page through the engine callbacks, which fill root as a side effect.
     */
    fun createScene() : Group {

        processPage(page)

        if(debug) root.children.add(debugOverlay)

        return root
    }


    /**
     * Returns without drawing when the matrix, font or displacement is missing.
     */
    override fun showFontGlyph(m: Matrix?,
                               font: PDFont?,
                               code: Int,
                               unicode: String?,
                               displacement: Vector?) {

        if(m == null || font == null || displacement == null) return

        val textRenderingMatrix = m.toAffine()

        //retrieve currently active font
        val fxFont = fontManager.fxFont(font, 1.0)

        //create shape
        val textShape = if(fxFont != null) {
            // A blank unicode string counts as missing. For Type0 fonts with a TrueType descendant
            // the glyph id is looked up in the TrueType unicode cmap, and the first char code found
            // is used; a font without that cmap or a glyph without an entry gives "".
            val txt = if(unicode != null && unicode.trim() != "") unicode else {
                if(font is PDType0Font && font.descendantFont is PDCIDFontType2) {

                    val cidFont = font.descendantFont as PDCIDFontType2
                    val gid = cidFont.codeToGID(code)
                    val tt = cidFont.trueTypeFont
                    val unicodeCMap = tt.getUnicodeCmapLookup(false)
                    val unicodes = unicodeCMap?.getCharCodes(gid)
                    val id = unicodes?.get(0)
                    val charc = id?.toChar()
                    charc?.toString() ?: ""
                } else {
                    ""
                }
            }

            val fxText = Text(txt)
            fxText.font = fxFont
            fxText.transforms.add(textRenderingMatrix)

            // Text nodes keep the graphics state's line width unchanged when stroked.
            val scale = 1.0
            Pair(fxText, scale)

        } else {

            // Combines the font matrix with the text rendering matrix so the font manager receives
            // a single glyph-to-page transform.
            val matrix = textRenderingMatrix.createConcatenation(font.fontMatrix.toAffine())

            //get path from font
            val path2D = fontManager.path(font, code, matrix)
                ?: throw UnsupportedOperationException("Unsupported font")

            // Converts text-space values back to glyph units; a font matrix with scaleX 0.001
            // gives 1000, so a displacement of 0.5 becomes 500 units.
            val scale = 1.0 / font.fontMatrix.scaleX

            if (!font.isEmbedded && !font.isVertical && !font.isStandard14 && font.hasExplicitWidth(code)) {
                // scale non-embedded fonts to the width of the PDF font dict entry

                val fontWidth = font.getWidthFromFont(code).toDouble()
                // Rescaling is done only when the font width is positive, which also keeps the
                // division defined, and differs from the PDF width by more than 0.0001; a font
                // width of 600 against a PDF width of 500 sets scaleX to about 0.833.
                if (fontWidth > 0 && Math.abs(fontWidth - displacement.x * scale) > 0.0001) {

                    val pdfWidth = displacement.x * scale
                    path2D.scaleX = pdfWidth/fontWidth
                }
            }
            Pair(path2D, scale)
        }

        val shape = textShape.first
        val scale = textShape.second

        // Fill modes set the fill and stroke modes set the stroke, both FILL_STROKE modes set
        // both, and any other mode leaves the node's paint untouched.
        val renderingMode = this.graphicsState.textState.renderingMode

        if(renderingMode == RenderingMode.FILL
            || renderingMode == RenderingMode.FILL_CLIP
            || renderingMode == RenderingMode.FILL_STROKE
            || renderingMode == RenderingMode.FILL_STROKE_CLIP) {

            val color = graphicsState.nonStrokingColor
            shape.fill = color.jfxPaint(graphicsState.nonStrokeAlphaConstant)

        }
        if(renderingMode == RenderingMode.STROKE
            || renderingMode == RenderingMode.STROKE_CLIP
            || renderingMode == RenderingMode.FILL_STROKE
            || renderingMode == RenderingMode.FILL_STROKE_CLIP) {

            val color = this.graphicsState.strokingColor
            shape.stroke = color.jfxPaint(graphicsState.alphaConstant)
            // Multiplied by scale: 1 for Text, 1/fontMatrix.scaleX for glyph paths.
            shape.strokeWidth = graphicsState.lineWidth*scale
        }
        // Like other shapes, text goes into the open clip group if there is one.
        (clipRoot ?: root).children.add(shape)

        log("--> ${root.children.size} (Text $shape)")
    }

    /**
     * Blend modes other than NORMAL are only logged, and the image is drawn as if normal.
     */
    override fun drawImage(image: PDImage?) {

        if(image == null) return

        val blendMode = this.graphicsState.blendMode
        if(blendMode != BlendMode.NORMAL) {
            log("Unknown blend mode")
        }

        val bufferedImage = when(image) {
            is PDImageXObject -> {
                // opaqueImage is the image without its mask, and the non-null assertion throws if
                // it is absent.
                image.opaqueImage!!
            }
            else -> {
                image.image
            }
        }

        //convert to javafx effective image
        var fxImage = SwingFXUtils.toFXImage(bufferedImage, null)

        //apply the soft mask per pixel
        if(image is PDImageXObject && image.softMask != null) {
            // Pixels are read at the base image's width and height from both the colour image and
            // the mask.
            val rgb = image.opaqueImage
            val op = image.softMask.opaqueImage

            //create a colored image
            fxImage = WritableImage(image.width, image.height)

            val writer = fxImage.pixelWriter
            for(y in 0..image.height-1) {
                for (x in 0..image.width-1) {
                    val col = rgb.getRGB(x,y)

                    val srcClr = Color(col, false)
                    val mask = Color(op.getRGB(x,y), false)

                    // The mask's red channel serves as alpha and the colour is divided by it;
                    // source red 64 under mask 128 gives 0.5 at alpha 128/255, and 200 under 100
                    // gives 2.0, clamped to 1.0.
                    val nr = srcClr.red / mask.red.toDouble()
                    val ng = srcClr.green / mask.red.toDouble()
                    val nb = srcClr.blue / mask.red.toDouble()

                    // a fully masked pixel is transparent
                    val pixel = if(mask.red == 0) javafx.scene.paint.Color.TRANSPARENT
                    else javafx.scene.paint.Color(Math.min(1.0, nr),
                            Math.min(1.0, ng),
                            Math.min(1.0, nb),
                            mask.red / 255.0)

                    writer.setColor(x, y, pixel)
                }
            }
        }

        //FX Scene uses x=0 y=0 in top left
        val ctm = this.graphicsState.currentTransformationMatrix

        //by default drawn at actual resolution and at top left (0, 0), so
        val view = ImageView(fxImage)
        // JavaFX applies this list from the last entry to the first: pixels are scaled into a 1 by
        // 1 square, shifted to span y from -1 to 0, then mapped by the CTM, matching PDF's
        // unit-square image placement.
        view.isSmooth = image.interpolate
        view.transforms.add(ctm.toAffine())
        view.transforms.add(Translate(0.0,-1.0)) //move down by image height
        view.transforms.add(Scale(1.0/image.width, 1.0/image.height))

        (clipRoot ?: root).children.add(view)
        // Closes the clip group, so later nodes go to root and the next clip is never taken as
        // identical.
        clipRoot = null
        activeClip = null

        log("--> ${root.children.size} (Image)")
    }

    /**
     * Takes the active shape as the new clip; the winding rule is not used.
     */
    override fun clip(windingRule: Int) {

        if(activeShape == null) return

        var fshape = this.activeShape!!
        //a clip covering the whole crop box removes the current clip
        if(fshape is Rectangle
            && Math.abs(fshape.x - page.cropBox.lowerLeftX) < 0.001
            && Math.abs(fshape.y +page.cropBox.upperRightY) < 0.001
            && Math.abs(fshape.width - page.cropBox.width) < 0.001
            && Math.abs(fshape.height - page.cropBox.height) < 0.001) {

            clipRoot = null
            activeClip = null

            activeShape = null

            log("Unclip")
            return
        }

        // Keeps the existing group when the same clip is applied again, so nodes continue to
        // collect in it.
        if(this.activeClip != null && equalShapes(fshape, getShape(this.activeClip!!))) {
            log("Identical clip --> ignored")
            return
        }

        // Each new clip group is added to root rather than nested inside the previous one, so an
        // earlier clip no longer applies to later nodes.
        clipRoot = Group()

        // Only the geometry matters for a clip; an opaque fill makes the whole interior count.
        fshape.fill = javafx.scene.paint.Color.BLACK
        fshape.stroke = null
        fshape.strokeWidth = 0.0

        if(fshape is Path) {
            //complex paths are replaced by their bounding rectangle
            if(fshape.elements.size > 5) {
                val bounds = fshape.boundsInLocal
                val newShape = Rectangle(bounds.minX, bounds.minY, bounds.width, bounds.height)

                newShape.transforms.setAll(fshape.transforms)
                fshape = newShape
            }
        }

        if(debug) {
            // Intersecting the shape with itself yields a separate copy, since the clip node
            // itself cannot also be shown in the scene.
            val indicator = Shape.intersect(fshape, fshape)
            indicator.stroke = javafx.scene.paint.Color.ORANGE
            indicator.fill = javafx.scene.paint.Color.rgb(255,0,0,0.1)
            indicator.strokeWidth = 3.0
            debugOverlay.children.add(indicator)
        }

        clipRoot!!.clip = fshape

        root.children.add(clipRoot!!)

        activeClip = fshape
        activeShape = null

        log("Created clip group for ${clipRoot!!.clip} as $clipRoot")
    }

    /**
     * Discards the path being built without drawing it.
     */
    override fun endPath() {

        log("End path")

        //cleanup
        this.activePath = null
        this.activeShape = null
    }

    override fun closePath() {

        log("Close path")

        updateCurrentPath(ClosePath(), 0f, 0f)
    }

    override fun moveTo(x: Float, y: Float) {

        log("Move to ($x, $y)")

        updateCurrentPath(MoveTo(x.toDouble(),y.toDouble()), x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        log("Line to ($x, $y)")

        updateCurrentPath(LineTo(x.toDouble(),y.toDouble()), x, y)
    }

    override fun curveTo(x1: Float,
                         y1: Float,
                         x2: Float,
                         y2: Float,
                         x3: Float,
                         y3: Float) {

        log("Curve to")

        updateCurrentPath(CubicCurveTo(x1.toDouble(),y1.toDouble(),x2.toDouble(),y2.toDouble(),
                                       x3.toDouble(),y3.toDouble()), x3, y3)
    }

    /**
     * Creates the Path lazily on the first element, scaled by -1 in Y so PDF's upward Y axis shows
     * correctly in JavaFX's downward one.
     */
    private fun updateCurrentPath(element: PathElement, x: Float, y: Float) {

        //setup an active shape to create new paths
        if(activeShape == null) {
            activePath = Path()

            //Use flipped Y axis here when defining paths!
            activePath!!.transforms.add(Scale(1.0, -1.0))

            activeShape = activePath
            activeShape!!.fill = null
            activeShape!!.stroke = null
        }

        //update currently active path
        activePath?.elements?.add(element)

        currentPoint = Point2D.Float(x, y)
    }

    /**
     * Takes the corners as p1 to p4; y is negated because a Rectangle carries no flip, so p1 (10,
     * 20) and p3 (50, 80) give x 10 and y -80. A null corner throws. The rectangle becomes the
     * active shape in place of any path built so far.
     */
    override fun appendRectangle(p1: Point2D?,
                                 p2: Point2D?,
                                 p3: Point2D?,
                                 p4: Point2D?) {

        log("Append Rectangle: $p1, $p3")
        val r = Rectangle(Math.min(p1!!.x, p3!!.x), Math.min(-p1.y, -p3.y),
                          Math.abs(p2!!.x - p1.x), Math.abs(p1.y - p4!!.y))

        r.fill = null
        r.stroke = null

        activeShape = r
    }

    override fun fillPath(windingRule: Int) {

        log("Fill with ${graphicsState.nonStrokingColor.jfxPaint(graphicsState.nonStrokeAlphaConstant)}")

        this.fillPathImpl(windingRule)
        this.showShape()
    }

    /**
     * Paints only; showShape places the node.
     */
    private fun fillPathImpl(windingRule: Int) {

        activeShape?.let {
            it.fill = graphicsState.nonStrokingColor.jfxPaint(graphicsState.nonStrokeAlphaConstant)
        }
    }

    override fun strokePath() {

        log("Stroke")

        this.strokePathImpl()
        this.showShape()
    }

    private fun strokePathImpl() {

        activeShape?.let{
            it.stroke = graphicsState.strokingColor.jfxPaint(graphicsState.alphaConstant)
        }
    }

    override fun fillAndStrokePath(windingRule: Int) {

        log("Fill & Stroke")

        this.fillPathImpl(windingRule)
        this.strokePathImpl()
        this.showShape()
    }

    /**
     * Looks up the named shading in the current resources, logging and returning when it is
     * absent.
     */
    override fun shadingFill(shadingName: COSName?) {

        val shading = this.resources.getShading(shadingName)

        if(shading == null) {
            log("shading $shadingName does not exist in resources dictionary")
            return
        }

        val paint = shading.jfxShading(Matrix())

        log(paint.toString())
    }

    /**
     * Consumes the active shape and adds it to the open clip group or root; a shape already among
     * the children is not added again.
     */
    private fun showShape() {

        if(activeShape == null) {
            log("Error: no shape defined")
            return
        }

        val shape = activeShape!!
        activeShape = null

        val parent = this.clipRoot ?: this.root
        val children = parent.children

        if(children.contains(shape)) return
        else if(!children.isEmpty()) {

            //if the last shape is equal but holds the other of fill/stroke, collapse fill + stroke
            if(children.last() is Shape) {
                val last = children.last() as Shape

                // True when one shape has only a fill and the other only a stroke, for example a
                // filled outline followed by a stroke of the same outline.
                val complementaryFillStroke = (last.fill != null) != (shape.fill != null)
                        && (last.stroke != null) != (shape.stroke != null)

                if(complementaryFillStroke
                    && equalShapes(last, shape)) {
                    // A stroke-only previous shape gains the new fill and the new shape is
                    // dropped; otherwise the new stroked shape takes the previous fill, replaces
                    // the previous node and is appended with the current line settings.
                    if(last.fill == null) {

                        last.fill = shape.fill
                        log("--> Equal: Adding fill ${shape.fill} to previous")
                        return
                    }
                    else {
                        shape.fill = last.fill
                        children.remove(last)
                        log("--> Equal: Removing previous and copying fill ${last.fill}")
                    }
                }
            }
        }

        //apply the line properties of the current graphics state
        val state = FXPDGraphicsState(graphicsState)
        shape.strokeLineCap = state.strokeLineCap
        shape.strokeLineJoin = state.strokeLineJoin
        shape.strokeWidth = state.strokeWidth

        // Widths below 1 are raised to 1.0, so a PDF width of 0.2 is drawn 1.0 wide.
        if(state.strokeWidth < 1) shape.strokeWidth = 1.0

        state.applyDash(shape)

        children.add(shape)

        log("--> Add as index ${children.size} in $parent")
    }

    /**
     * Prints only in debug mode.
     */
    private fun log(text: String) {
        if(debug) println(text)
    }
}
