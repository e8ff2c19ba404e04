/*
 * Wraps one SVG file as a container with exactly one diagram; the file is parsed once at
 * construction, and parse errors escape the constructor.
 */
package vectorgraphics.jfx

import java.io.File
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException
import vectorgraphics.svg.SVG

class SVGFile @Throws(IOException::class, ParserConfigurationException::class, SAXException::class) constructor(val file: File) : DiagramContainer(file, file.getName()) {

    val svg = SVG.read(file)

    override val diagramCount: Int
        get() = 1

    /**
     * The index is not checked: every call returns a new SVGDiagram over the same shared svg.
     */
    override fun getDiagram(index: Int): Diagram {
        return SVGDiagram(svg)
    }

}
