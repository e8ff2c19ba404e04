/*
 * An abstract drawable: a JavaFX group of nodes plus the rectangle it covers.
 */
package vectorgraphics.jfx

import javafx.geometry.Rectangle2D
import javafx.scene.Group

abstract class Diagram
{
    abstract val content: Group
    abstract val bounds: Rectangle2D
}
