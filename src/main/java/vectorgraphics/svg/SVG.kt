/*
 * Parses an SVG file with a namespace-aware DOM parser and builds the element tree into a fresh
 * tree of JavaFX nodes on each call. buildNode walks the elements recursively and hands each child
 * a map of inheritable style values. An element's presentation attributes override that map, and
 * its style attribute then overrides those. Circles, ellipses, lines, polylines and polygons are
 * rewritten as SVG path data. Every number and length, including those inside transform lists,
 * goes through one regex reader that drops units.
 */
package vectorgraphics.svg

import java.io.File
import java.io.IOException
import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.shape.FillRule
import javafx.scene.shape.Rectangle
import javafx.scene.shape.SVGPath
import javafx.scene.shape.Shape
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.transform.Affine
import javafx.scene.transform.Rotate
import javafx.scene.transform.Scale
import javafx.scene.transform.Translate
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException

/**
 * A parsed SVG document, built into JavaFX nodes on request.
 */
class SVG(val document: Document) {

    companion object {
        @JvmStatic
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        fun read(file: File): SVG {
            val factory = DocumentBuilderFactory.newInstance()
            // Namespace awareness sets localName on elements, which buildNode matches first.
            factory.isNamespaceAware = true
            // An external DTD named in a DOCTYPE is not loaded: there may be no network.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            return SVG(factory.newDocumentBuilder().parse(file))
        }

        // Styles that children take over from their ancestors.
        private val styleNames = listOf("fill", "stroke", "stroke-width", "fill-rule", "font-family", "font-size")

        /**
         * Each match is a function name and its bracketed arguments, so "translate(10,20)
         * scale(2)" yields two matches, taken in that order.
         */
        private val transformCall = Regex("""(\w+)\s*\(([^)]*)\)""")
        /**
         * Runs of whitespace and commas split lists, so "1, 2  3" gives three pieces.
         */
        private val separators = Regex("[\\s,]+")
        /**
         * An optional sign, then digits with an optional fraction or a bare ".5" fraction, then an
         * optional exponent. "12.5px" reads as 12.5 and "1e3" as 1000.
         */
        private val leadingNumber = Regex("^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")
    }

    private val root: Element get() = document.documentElement

    /**
     * A new node tree at each call.
     */
    fun build(): Group = (buildNode(root, mapOf("fill" to "black", "stroke" to "none")) as? Group) ?: Group()

    /**
     * The root's viewBox, else 0, 0, width, height.
     */
    fun getBounds(): Rectangle2D {
        // A viewBox with any count but four, including a missing one, falls through to width and
        // height.
        val viewBox = numbers(root.getAttribute("viewBox"))
        if (viewBox.size == 4) return Rectangle2D(viewBox[0], viewBox[1], viewBox[2], viewBox[3])
        return Rectangle2D(0.0, 0.0, length(root.getAttribute("width")), length(root.getAttribute("height")))
    }

    /**
     * Returns null for element names it does not handle, so such an element and its whole subtree
     * are left out.
     */
    private fun buildNode(element: Element, inherited: Map<String, String>): Node? {
        // A copy, so a child's overrides never reach its siblings or its parent.
        val style = inherited.toMutableMap()
        for (name in styleNames) {
            if (element.hasAttribute(name)) style[name] = element.getAttribute(name).trim()
        }
        // Declarations from style are read after the attributes, so fill='red' with
        // style='fill:blue' gives blue. A limit of 2 keeps a value that contains ':' whole.
        for (declaration in element.getAttribute("style").split(';')) {
            val parts = declaration.split(':', limit = 2)
            if (parts.size == 2 && parts[0].trim() in styleNames) style[parts[0].trim()] = parts[1].trim()
        }

        // localName can be null for nodes built without namespaces, hence the tagName fallback.
        val node: Node = when (element.localName ?: element.tagName) {
            "svg", "g" -> Group().apply {
                // Text and comment nodes are skipped, and each element child inherits this
                // element's resolved style.
                var child = element.firstChild
                while (child != null) {
                    if (child is Element) buildNode(child, style)?.let { children.add(it) }
                    child = child.nextSibling
                }
            }
            "path" -> svgPath(element.getAttribute("d"))
            "rect" -> Rectangle(length(element.getAttribute("x")), length(element.getAttribute("y")),
                length(element.getAttribute("width")), length(element.getAttribute("height")))
            "circle" -> ellipse(element, "r", "r")
            "ellipse" -> ellipse(element, "rx", "ry")
            "line" -> svgPath("M ${length(element.getAttribute("x1"))} ${length(element.getAttribute("y1"))} " +
                    "L ${length(element.getAttribute("x2"))} ${length(element.getAttribute("y2"))}")
            "polyline" -> svgPath(points(element))
            "polygon" -> svgPath(points(element) + " Z")
            "text" -> Text(element.textContent.trim()).apply {
                // Only the first family of a list is used, with quotes stripped: "'Arial',
                // sans-serif" gives Arial. A missing font-size means 16.
                val family = style["font-family"]?.split(',')?.first()?.trim()?.trim('\'', '"')
                font = Font.font(family, style["font-size"]?.let { length(it) } ?: 16.0)
            }
            else -> return null
        }

        // Text is a Shape too, so text also takes fill, stroke and stroke-width.
        if (node is Shape) {
            node.fill = paint(style["fill"])
            node.stroke = paint(style["stroke"])
            style["stroke-width"]?.let { node.strokeWidth = length(it) }
            // Only SVGPath nodes take fill-rule, which includes the shapes rewritten as path data;
            // Rectangles keep the default.
            if (node is SVGPath && style["fill-rule"] == "evenodd") node.fillRule = FillRule.EVEN_ODD
        }
        // Transforms are appended in the attribute's order, left to right.
        transforms(node, element.getAttribute("transform"))
        // Text is placed by a transform only, after the element's own transform.
        if (node is Text) {
            node.transforms.add(Translate(length(element.getAttribute("x")), length(element.getAttribute("y"))))
        }
        return node
    }

    private fun svgPath(data: String) = SVGPath().apply { content = data }

    /**
     * Two half-turn arcs run from the left end to the right end and back. For cx=5, cy=5, r=2 this
     * gives "M 3.0 5.0 A 2.0 2.0 0 1 0 7.0 5.0 A 2.0 2.0 0 1 0 3.0 5.0 Z".
     */
    private fun ellipse(element: Element, rxName: String, ryName: String): SVGPath {
        val cx = length(element.getAttribute("cx"))
        val cy = length(element.getAttribute("cy"))
        val rx = length(element.getAttribute(rxName))
        val ry = length(element.getAttribute(ryName))
        return svgPath("M ${cx - rx} $cy A $rx $ry 0 1 0 ${cx + rx} $cy A $rx $ry 0 1 0 ${cx - rx} $cy Z")
    }

    /**
     * Numbers are paired, and an odd trailing number is dropped. "0,0 10,0 10,10" gives "M 0.0 0.0
     * L 10.0 0.0 L 10.0 10.0".
     */
    private fun points(element: Element): String =
        numbers(element.getAttribute("points")).chunked(2).filter { it.size == 2 }
            .mapIndexed { i, p -> (if (i == 0) "M " else "L ") + "${p[0]} ${p[1]}" }.joinToString(" ")

    /**
     * "none" is no paint; a paint that cannot be read, such as url(#…), is black.
     */
    private fun paint(value: String?): Paint? {
        if (value == null || value == "none") return null
        return try {
            // Color.web reads colour names, hex and rgb()-style forms, and throws
            // IllegalArgumentException on anything else.
            Color.web(value)
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
    }

    /**
     * Names other than the four below, and a matrix without exactly six numbers, add no transform.
     */
    private fun transforms(node: Node, value: String) {
        for (match in transformCall.findAll(value)) {
            val v = numbers(match.groupValues[2])
            when (match.groupValues[1]) {
                "matrix" -> if (v.size == 6) node.transforms.add(Affine(v[0], v[2], v[4], v[1], v[3], v[5]))
                "translate" -> node.transforms.add(Translate(v.getOrElse(0) { 0.0 }, v.getOrElse(1) { 0.0 }))
                "scale" -> node.transforms.add(Scale(v.getOrElse(0) { 1.0 }, v.getOrElse(1) { v.getOrElse(0) { 1.0 } }))
                "rotate" -> node.transforms.add(Rotate(v.getOrElse(0) { 0.0 }, v.getOrElse(1) { 0.0 }, v.getOrElse(2) { 0.0 }))
            }
        }
    }

    /**
     * Empty pieces are filtered out, so a blank value gives an empty list; each piece is read by
     * length.
     */
    private fun numbers(value: String): List<Double> =
        value.trim().split(separators).filter { it.isNotEmpty() }.map { length(it) }

    /**
     * A number with its unit, such as px, dropped; empty or unreadable is 0.
     */
    private fun length(value: String): Double =
        leadingNumber.find(value.trim())?.value?.toDouble() ?: 0.0
}
