/*
 * Builds a filtered, recolored copy of a JavaFX node tree. transformFilter() clears the
 * copy-to-original map and walks the source recursively. Groups keep only the children that
 * accept() passes, shapes are rebuilt with fill and stroke recolored through the ColorTransform,
 * and image views may have their image transformed. Each copy is recorded against its original,
 * which getOriginal and blacklistTransformed read. The blacklist holds originals, so it outlasts
 * later runs until clearBlacklist().
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.paint.Color
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Paint
import javafx.scene.paint.Stop
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.SVGPath
import javafx.scene.shape.Shape
import javafx.scene.text.Text
import javafx.scene.image.ImageView

/**
 * Transforms a document by applying a given NodeFilter and ColorTransform.
 *
 * Also allows mapping back transformed to original nodes.
 */
class DocTransformer(val source: Group, var filter: NodeFilter, var colors: ColorTransform, var threshold: Double, var transformImages: Boolean) {
    /**
     * Keys are copies. The map is cleared only by the no-argument transformFilter, so lookups
     * resolve only nodes from the latest full copy, copied clips included.
     */
    private val transformedToOriginal = mutableMapOf<Node, Node>()
    /**
     * Holds originals, so a blacklisted subtree stays excluded on every later copy.
     */
    private val blacklist = mutableListOf<Node>()

    fun accept(node: Node) : Boolean {
        if (node in blacklist) return false
        // Example: with threshold 0.5, a factor of 0.5 keeps the node and 0.49 drops it.
        return filter.getPassFactor(node) >= threshold
    }

    /**
     * Creates filtered copy of source.
     */
    fun transformFilter(): Node {
        transformedToOriginal.clear()
        // The root is not checked by accept, so it is copied even if blacklisted.
        return transformFilter(source)
    }

    /**
     * Does not clear the map. An unsupported node type throws UnsupportedOperationException and
     * aborts the whole copy.
     */
    fun transformFilter(node: Node) : Node {
        val transformed = when(node) {
            is Group -> Group().apply { transformFilterChildren(node.children, children) }
            is Rectangle -> Rectangle(node.x, node.y, node.width, node.height).apply { transformShape(node, this) }
            is Path -> Path().apply {
                elements.addAll(node.elements)
                transformShape(node, this)
            }
            is SVGPath -> SVGPath().apply {
                content = node.content
                fillRule = node.fillRule
                transformShape(node, this)
            }
            is Text -> Text(node.x, node.y, node.text).apply {
                font = node.font
                transformShape(node, this)
            }
            is ImageView -> ImageView(node.image).apply {
                // Otherwise the copy shows the same image object as the source.
                if(transformImages) {
                    image = colors.transform(node.image)
                }
            }
            else -> throw UnsupportedOperationException("Unsupported node type: $node")
        }
        // The clip goes through transformFilter without accept, so it is never filtered out.
        copyNodeProperties(node, transformed)
        transformedToOriginal[transformed] = node
        return transformed
    }

    fun getOriginal(node: Node): Node? = transformedToOriginal[node]

    /**
     * Excludes node and its children from further transformations.
     */
    fun blacklistTransformed(transformed: Node) {
        val original = transformedToOriginal[transformed]
        if(original != null)
            blacklist.add(original)
    }

    /**
     * Clears the blacklist and enables the subgraphs located on those nodes again for transform.
     */
    fun clearBlacklist() {
        blacklist.clear()
    }

    /**
     * Transforms all non-filtered nodes.
     *
     * Allows for nodes to not be transformed, in this case the reference to those
     * nodes will not be included in the copy.
     */
    private fun transformFilterChildren(sourceChildren: List<Node>, targetChildren: MutableList<Node>) {
        // A rejected child drops its whole subtree, and kept children stay in source order.
        for(c in sourceChildren) {
            if(accept(c)) {
                targetChildren.add(transformFilter(c))
            }
        }
    }

    private fun copyNodeProperties(source: Node, target: Node) {
        target.transforms.addAll(source.transforms)
        target.scaleX = source.scaleX
        target.scaleY = source.scaleY
        target.translateX = source.translateX
        target.translateY = source.translateY
        target.rotate = source.rotate
        source.clip?.let { target.clip = transformFilter(it) }
    }
    
    private fun transformShape(source: Shape, target: Shape) {
        // Fill and stroke colors are batched into one list so the transform sees them together.
        // Example: a red fill and a three-stop gradient stroke give four colors; the fill reads
        // index 0 and the stroke reads indices 1 to 3.
        val colorList = mutableListOf<Color>()
        val getFill = unwrapWrap(source.fill, colorList)
        val getStroke = unwrapWrap(source.stroke, colorList)
        val transformedColors = colors.transform(colorList)
        target.fill = getFill(transformedColors)
        target.stroke = getStroke(transformedColors)
        target.strokeWidth = source.strokeWidth
        target.strokeLineJoin = source.strokeLineJoin
        target.strokeLineCap = source.strokeLineCap
        target.isSmooth = source.isSmooth
        target.strokeDashArray.setAll(source.strokeDashArray)
        target.strokeDashOffset = source.strokeDashOffset
        
    }
    
    /**
     * Appends the paint's colors to list and returns a function that rebuilds the paint from the
     * transformed list at the same offset, so the transform must keep order and length. Null adds
     * nothing and yields null, and other paint types throw.
     */
    private fun unwrapWrap(paint: Paint?, list: MutableList<Color>): (List<Color>) -> Paint? {
        if(paint==null)
            return { null }
        val firstIndex = list.size
        if(paint is Color) {
            list.add(paint)
            return { transformedList -> transformedList[firstIndex] }
        }
        if(paint is LinearGradient) {
            val size = paint.stops.size
            list.addAll(paint.stops.map { it.color })
            return { transformedList -> LinearGradient(paint.startX, paint.startY, paint.endX, paint.endY, paint.isProportional, paint.cycleMethod, List(size) { i ->
                Stop(paint.stops[i].offset, transformedList[firstIndex + i])
            }) }
        }
        throw UnsupportedOperationException("Unsupported paint: $paint")
    }
}
