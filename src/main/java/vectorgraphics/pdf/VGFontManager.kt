/*
 * Converts PDFBox fonts into JavaFX fonts, trying an installed font by family or name first, then
 * loading the embedded TrueType program, and caching results per name. Separately, it turns a
 * glyph code into a JavaFX Path via GlyphManager, with the given transform and a vertical flip
 * attached.
 */
package vectorgraphics.pdf

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import javafx.scene.shape.Path
import javafx.scene.text.Font
import javafx.scene.transform.Scale
import javafx.scene.transform.Transform

import org.apache.pdfbox.io.IOUtils
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.rendering.GlyphManager

import vectorgraphics.jfx.jfxPath

/**
 * Converts PDFont objects into JavaFX fonts, or JavaFX Paths
 */
class VGFontManager {

    /**
     * A null value records a failed lookup, which is why containsKey is checked rather than the
     * value.
     */
    var fontCache = mutableMapOf<String, Font?>()

    val glyphs = GlyphManager()


    fun fxFont(pdFont: PDFont, size: Number): Font? {
        val fontname = pdFont.fontDescriptor?.fontFamily ?: pdFont.name
        // Cached fonts keep the size of their first request, so later sizes are ignored.
        if(fontCache.containsKey(fontname)) {
            return fontCache[fontname]
        }

        // An installed match is returned without caching, so each call repeats this lookup.
        val f1 = Font.font(fontname, size.toDouble())
        if(f1.family == fontname || f1.name == fontname)
            return f1

        if(pdFont.fontDescriptor != null) {
            val ff2Stream = pdFont.fontDescriptor.fontFile2
            if (ff2Stream != null) {
                val buffer = ByteArrayOutputStream()
                // The whole font program is copied into memory before Font.loadFont reads it.
                ff2Stream.createInputStream().use { IOUtils.copy(it, buffer) }
                buffer.close()
                val bufferIn = ByteArrayInputStream(buffer.toByteArray())
                val fxFont = Font.loadFont(bufferIn, size.toDouble())
                if (fxFont != null) {
                    fontCache[fontname] = fxFont
                    return fxFont
                }
            }
        }
        fontCache[fontname] = null
        return null
    }

    fun path(pdFont: PDFont, code: Int, matrix: Transform): Path? {
        val awtPath = glyphs.path(pdFont, code) ?: return null
        val path = jfxPath(awtPath)

        path.transforms.add(matrix)
        // JavaFX applies later list entries to the node first, so the glyph's y axis is flipped
        // before matrix.
        path.transforms.add(Scale(1.0, -1.0))

        return path
    }
}
