/*
 * Treats an image file as a container of exactly one diagram, loaded from the file's URL at
 * construction.
 */
package vectorgraphics.jfx

import java.io.File
import javafx.scene.image.Image

class ImageFile(val file: File) : DiagramContainer(file, file.name)
{
    var image: Image = Image(file.toURI().toURL().toString())

    override val diagramCount: Int
        get() = 1

    /**
     * The index is ignored, so every index gives a diagram of the same image.
     */
    override fun getDiagram(index: Int): Diagram = ImageDiagram(image)
}
