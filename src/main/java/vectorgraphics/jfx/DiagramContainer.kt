/*
 * A source file holding diagrams read by index; toString gives just the name.
 */
package vectorgraphics.jfx

import java.io.File

abstract class DiagramContainer(val source: File, val name: String)
{
    abstract val diagramCount: Int

    abstract fun getDiagram(index: Int): Diagram

    override fun toString(): String = name
}
