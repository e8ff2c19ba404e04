/*
 * Exposes a PDF as a diagram container with one diagram per page; the document loads when this is
 * built and stays open for later page lookups.
 */
package vectorgraphics.jfx

import java.io.File
import java.io.IOException

import org.apache.pdfbox.pdmodel.PDDocument

class PDFFile @Throws(IOException::class) constructor(val file: File) : DiagramContainer(file, file.name)
{
    val document = PDDocument.load(file)

    override val diagramCount: Int
        get() = document.numberOfPages

    override fun getDiagram(index: Int): Diagram
    {
        // PDFBox numbers pages from zero, and each call wraps a new PDFPage.
        val page = document.getPage(index)
        return PDFPage(page)
    }
}
