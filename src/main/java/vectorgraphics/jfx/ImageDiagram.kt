/*
 * Shows one JavaFX image as a diagram whose bounds start at the origin and match the image's width
 * and height.
 */
package vectorgraphics.jfx

import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.image.Image
import javafx.scene.image.ImageView

class ImageDiagram(val image: Image) : Diagram()
{
    /**
     * A new Group and ImageView are built on each read, so every caller gets its own node.
     */
    override val content: Group
        get() = Group(ImageView(image))

    override val bounds: Rectangle2D
        get() = Rectangle2D(0.0, 0.0, image.width, image.height)
}
