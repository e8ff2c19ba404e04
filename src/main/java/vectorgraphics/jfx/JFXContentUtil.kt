/*
 * Converts AWT paths to JavaFX paths, compares shapes by geometry, and turns JavaFX paths around.
 * jfxPath copies an AWT GeneralPath segment by segment. equalShapes and equalElement compare
 * rectangles and paths field by field. lines splits a Path into PathLine segments, and the Path
 * function builds a path back from them. reversed joins the two with PathLine.flip to trace a path
 * backwards while keeping its style.
 */
package vectorgraphics.jfx

import java.awt.geom.AffineTransform
import java.awt.geom.GeneralPath
import java.awt.geom.PathIterator
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.shape.ClosePath
import javafx.scene.shape.CubicCurveTo
import javafx.scene.shape.FillRule
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.PathElement
import javafx.scene.shape.QuadCurveTo
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape

var imgIndex = 0

fun toPath(svgPath: Shape): Path
{
    // Subtracting an empty rectangle turns any Shape into a Path outline. Only fill and stroke are
    // then copied from the source.
    val path = Shape.subtract(svgPath, Rectangle(0.0, 0.0)) as Path
    path.fill = svgPath.fill
    path.stroke = svgPath.stroke
    return path
}

// to get vector paths
fun jfxPath(p: GeneralPath): Path
{
    // The identity transform passes the coordinates through unchanged.
    val iterator = p.getPathIterator(AffineTransform())
    val result = Path()
    // Any other winding rule leaves the Path's default fill rule in place.
    if (iterator.windingRule == PathIterator.WIND_EVEN_ODD)
        result.fillRule = FillRule.EVEN_ODD
    else if (iterator.windingRule == PathIterator.WIND_NON_ZERO)
        result.fillRule = FillRule.NON_ZERO

    // Six slots fit the largest segment, a cubic with two control points and an end point; lines
    // and moves fill only the first two, quads the first four.
    val coords = DoubleArray(6)

    while (!iterator.isDone)
    {
        val segType = iterator.currentSegment(coords)
        if (segType == PathIterator.SEG_MOVETO)
            result.elements.add(MoveTo(coords[0], coords[1]))
        else if (segType == PathIterator.SEG_LINETO)
            result.elements.add(LineTo(coords[0], coords[1]))
        else if (segType == PathIterator.SEG_CUBICTO)
            // AWT reports a cubic as control 1, control 2, end, the same order as the CubicCurveTo
            // constructor.
            result.elements.add(CubicCurveTo(coords[0], coords[1],
                coords[2], coords[3], coords[4], coords[5]))
        else if (segType == PathIterator.SEG_QUADTO)
            result.elements.add(
                QuadCurveTo(coords[0], coords[1], coords[2], coords[3])
            )
        else if (segType == PathIterator.SEG_CLOSE)
            result.elements.add(ClosePath())
        else
        {
            throw UnsupportedOperationException("segment type " + segType)
        }
        // Advancing comes after the read, because currentSegment reports the segment the iterator
        // is on.
        iterator.next()
    }
    return result
}

/**
 * Rectangles match on x, y, width and height only; paths match element by element in order. Mixed
 * types, and any other Shape subclass, give false even for equal geometry.
 */
fun equalShapes(s1: Shape, s2: Shape): Boolean
{
    if (s1 is Rectangle && s2 is Rectangle)
        return s1.x == s2.x && s1.y == s2.y && s1.width == s2.width && s1.height == s2.height
    else if (s1 is Path && s2 is Path)
    {
        if (s1.elements.size != s2.elements.size)
        {
            return false
        }
        for (i in 0 until s1.elements.size)
        {
            val e1 = s1.elements[i]
            val e2 = s2.elements[i]
            if (!equalElement(e1, e2))
            {
                return false
            }
        }
        return true
    }
    return false
}

fun equalElement(e1: PathElement, e2: PathElement): Boolean
{
    // Equal classes make the casts below succeed. ClosePath carries no coordinates and falls
    // through to true. The absolute flag is not compared.
    if (e1.javaClass != e2.javaClass) return  false

    when (e1)
    {
        is MoveTo ->
        {
            e2 as MoveTo
            if (e1.x != e2.x || e1.y != e2.y) return false
        }

        is LineTo ->
        {
            e2 as LineTo
            if (e1.x != e2.x || e1.y != e2.y) return false
        }

        is CubicCurveTo ->
        {
            e2 as CubicCurveTo
            if (e1.x != e2.x || e1.y != e2.y) return false
            if (e1.controlX1 != e2.controlX1 || e1.controlY1 != e2.controlY1) return false
            if (e1.controlX2 != e2.controlX2 || e1.controlY2 != e2.controlY2) return false
        }

        is QuadCurveTo ->
        {
            e2 as QuadCurveTo
            if (e1.x != e2.x || e1.y != e2.y) return false
            if (e1.controlX != e2.controlX || e1.controlY != e2.controlY) return false
        }
    }

    return true
}

/**
 * A node that is not a Shape is replaced by a rectangle of its local bounds.
 */
fun getShape(node: Node): Shape
{
    if (node is Shape)
        return node
    val bounds = node.boundsInLocal
    return Rectangle(bounds.minX, bounds.minY, bounds.width, bounds.height)
}

/**
 * The first element only sets the position. Each later MoveTo adds a PathLine with isLine false,
 * so gaps between subpaths are kept. Elements before any MoveTo start at (0,0). ClosePath adds a
 * closing line only when it is not already at the subpath start, and throws if no MoveTo came
 * first. For example, M(0,0) L(10,0) L(10,10) Z gives (0,0)-(10,0), (10,0)-(10,10), (10,10)-(0,0).
 */
fun Path.lines(): List<PathLine>
{
    val lines = mutableListOf<PathLine>()

    var point = Point2D(0.0, 0.0)
    var startPoint: Point2D? = null
    var started = false
    for (element in elements)
    {
        var end: Point2D
        if (element is MoveTo)
        {
            end = Point2D(element.x, element.y)
            startPoint = end
            if (started)
                lines.add(PathLine(point, end, false, emptyList()))
        }
        else if (element is LineTo)
        {
            end = Point2D(element.x, element.y)
            lines.add(PathLine(point, end, true, emptyList()))
        }
        else if (element is CubicCurveTo)
        {
            end = Point2D(element.x, element.y)
            val c1 = Point2D(element.controlX1, element.controlY1)
            val c2 = Point2D(element.controlX2, element.controlY2)
            lines.add(PathLine(point, end, true, listOf(c1, c2)))
        }
        else if (element is QuadCurveTo)
        {
            end = Point2D(element.x, element.y)
            val c = Point2D(element.controlX, element.controlY)
            lines.add(PathLine(point, end, true, listOf(c)))
        }
        else if (element is ClosePath)
        {
            end = startPoint!!
            if (end != point)
                lines.add(PathLine(point, end, true, emptyList()))
        }
        else
        {
            throw IllegalArgumentException("Unknown path element: $element")
        }

        point = end
        started = true
    }

    return lines
}

/**
 * A drawn line that does not start at the previous end gets a MoveTo first, and a move line
 * becomes a MoveTo to its end. Since the position starts at (0,0), a first line from the origin
 * gets no MoveTo. A line with more than two control points adds nothing but still moves the
 * position.
 */
fun Path(lines: List<PathLine>): Path
{
    val path = Path()
    var point = Point2D(0.0, 0.0)
    for (line in lines)
    {
        if (line.start != point && line.isLine)
        {
            path.elements.add(MoveTo(line.start.x, line.start.y))
        }
        if (!line.isLine)
            path.elements.add(MoveTo(line.end.x, line.end.y))
        else if (line.otherPoints.size == 0)
            path.elements.add(LineTo(line.end.x, line.end.y))
        else if (line.otherPoints.size == 1)
        {
            val c = line.otherPoints[0]
            path.elements.add(QuadCurveTo(c.x, c.y, line.end.x, line.end.y))
        }
        else if (line.otherPoints.size == 2)
        {
            val c1 = line.otherPoints[0]
            val c2 = line.otherPoints[1]
            path.elements.add(CubicCurveTo(c1.x, c1.y, c2.x, c2.y, line.end.x, line.end.y))
        }
        point = line.end
    }
    return path
}

/**
 * Each segment is flipped and the list is reversed. The square from lines becomes (0,0)-(10,10),
 * (10,10)-(10,0), (10,0)-(0,0), which the Path function emits as three LineTo elements with the
 * close as an ordinary line. The style and transform fields listed below are copied over.
 */
fun Path.reversed(): Path
{
    val lines = this.lines()
    val revLines = lines.map { it.flip() }.asReversed()
    val rev = Path(revLines)
    rev.fill = fill
    rev.fillRule = fillRule
    rev.stroke = stroke
    rev.strokeWidth = strokeWidth
    rev.strokeDashArray.setAll(strokeDashArray)
    rev.strokeDashOffset = strokeDashOffset
    rev.strokeLineCap = strokeLineCap
    rev.strokeLineJoin = strokeLineJoin
    rev.transforms.setAll(transforms)
    return rev
}

fun reversePath(path: Path): Path = path.reversed()
