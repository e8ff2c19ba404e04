/*
 * Adapts an SVG to the Diagram interface; each read of content or bounds calls the SVG again
 * instead of caching.
 */
package vectorgraphics.jfx

import javafx.geometry.Rectangle2D
import javafx.scene.Group
import vectorgraphics.svg.SVG

class SVGDiagram(val svg: SVG) : Diagram() {

    override val content: Group
        get() = svg.build()

    override val bounds: Rectangle2D
        get() = svg.getBounds()

}
