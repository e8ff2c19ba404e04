/*
 * Tests the path helpers in JFXContentUtil: converting an AWT GeneralPath with its winding rule,
 * reversing a path of two subpaths while keeping its style and transforms, and comparing paths
 * element by element. Element lists are compared through their toString forms.
 */
package vectorgraphics

import java.awt.geom.GeneralPath
import java.awt.geom.Path2D
import javafx.scene.paint.Color
import javafx.scene.shape.ClosePath
import javafx.scene.shape.CubicCurveTo
import javafx.scene.shape.FillRule
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.PathElement
import javafx.scene.shape.QuadCurveTo
import javafx.scene.transform.Translate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import vectorgraphics.jfx.equalShapes
import vectorgraphics.jfx.jfxPath
import vectorgraphics.jfx.reversed

class PathToolsTest {

    private fun describe(elements: List<PathElement>) = elements.map { it.toString() }

    @Test
    fun jfxPathKeepsSegmentsAndWinding() {
        // Float coordinates are small integers, so they carry over to doubles exactly.
        val awt = GeneralPath(Path2D.WIND_EVEN_ODD)
        awt.moveTo(1f, 2f)
        awt.lineTo(3f, 4f)
        awt.quadTo(5f, 6f, 7f, 8f)
        awt.curveTo(9f, 10f, 11f, 12f, 13f, 14f)
        awt.closePath()
        val path = jfxPath(awt)
        assertEquals(FillRule.EVEN_ODD, path.fillRule)
        assertEquals(describe(listOf(MoveTo(1.0, 2.0), LineTo(3.0, 4.0), QuadCurveTo(5.0, 6.0, 7.0, 8.0),
            CubicCurveTo(9.0, 10.0, 11.0, 12.0, 13.0, 14.0), ClosePath())), describe(path.elements))
    }

    @Test
    fun reversedRunsSubpathsBackToFront() {
        // Two subpaths: an open polyline, then one cubic.
        val path = Path(MoveTo(10.0, 10.0), LineTo(20.0, 10.0), LineTo(20.0, 20.0),
            MoveTo(30.0, 30.0), CubicCurveTo(31.0, 32.0, 33.0, 34.0, 40.0, 30.0))
        path.fill = Color.RED
        path.stroke = Color.BLUE
        path.transforms.add(Translate(5.0, 6.0))
        val rev = path.reversed()
        // lines() gives (10,10)-(20,10), (20,10)-(20,20), a non-drawing move (20,20)-(30,30) and
        // the cubic (30,30)-(40,30). Flipping and reversing starts at (40,30), which is not the
        // pen at the origin, so a MoveTo comes first. The control points swap, the move becomes
        // MoveTo(20,20), and the two lines run back to (10,10).
        assertEquals(describe(listOf(MoveTo(40.0, 30.0), CubicCurveTo(33.0, 34.0, 31.0, 32.0, 30.0, 30.0),
            MoveTo(20.0, 20.0), LineTo(20.0, 10.0), LineTo(10.0, 10.0))), describe(rev.elements))
        assertEquals(Color.RED, rev.fill)
        assertEquals(Color.BLUE, rev.stroke)
        assertEquals(path.transforms.toList(), rev.transforms.toList())
    }

    @Test
    fun equalShapesComparesEveryElement() {
        val a = Path(MoveTo(0.0, 0.0), LineTo(5.0, 5.0))
        assertTrue(equalShapes(a, Path(MoveTo(0.0, 0.0), LineTo(5.0, 5.0))))
        assertFalse(equalShapes(a, Path(MoveTo(1.0, 0.0), LineTo(5.0, 5.0))))
        assertFalse(equalShapes(a, Path(MoveTo(0.0, 0.0), LineTo(5.0, 6.0))))
        // Paths starting with a curve still compare; only the end point differs here.
        assertFalse(equalShapes(Path(QuadCurveTo(1.0, 1.0, 2.0, 2.0)), Path(QuadCurveTo(1.0, 1.0, 3.0, 3.0))))
    }
}
