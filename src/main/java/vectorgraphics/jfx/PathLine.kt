/*
 * One path segment: start and end, whether it is drawn or just a move, and its curve control
 * points.
 */
package vectorgraphics.jfx

import javafx.geometry.Point2D

class PathLine(val start: Point2D, val end: Point2D,
                      val isLine: Boolean,
                      val otherPoints: List<Point2D>)
{
    /**
     * The control points are reversed too, so a cubic traces the same curve backwards.
     */
    fun flip() = PathLine(end, start, isLine, otherPoints.asReversed())
}
