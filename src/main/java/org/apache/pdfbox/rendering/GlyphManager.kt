/*
 * Maps each PDF font to a Glyph2D and keeps it in a per-instance cache, so later lookups for the
 * same font reuse it. path gets or builds that object and asks it for the outline of one character
 * code. The Glyph2D class is picked from the font's type, and for Type0 fonts from the type of its
 * descendant font.
 */
package org.apache.pdfbox.rendering

import java.awt.geom.GeneralPath
import java.io.IOException
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1CFont
import org.apache.pdfbox.pdmodel.font.PDType1Font

class GlyphManager
{
    // Filled only by createGlyph2D and never cleared, so each entry lasts as long as this manager.
    private val fontGlyph2D = mutableMapOf<PDFont, Glyph2D>()

    fun path(font: PDFont, code: Int): GeneralPath?
    {
        // Exceptions from createGlyph2D for unsupported fonts reach the caller of path; no null is
        // returned in that case.
        val glyph2D = createGlyph2D(font)
        return glyph2D.getPathForCharacterCode(code)
    }

    /**
     * Create a Glyph2D for the given font.
     *
     * @param font the font
     * @return a new Glyph2D implementation for the given font
     * @throws IOException if the font could not be read
     */
    @Throws(IOException::class)
    private fun createGlyph2D(font: PDFont): Glyph2D
    {
        var glyph2D = fontGlyph2D[font]
        if (glyph2D != null)
        {
            return glyph2D // in the cache
        }

        if (font is PDTrueTypeFont)
        {
            glyph2D = TTFGlyph2D(font)
        }
        else if (font is PDType1Font)
        {
            glyph2D = Type1Glyph2D(font)
        }
        else if (font is PDType1CFont)
        {
            glyph2D = Type1Glyph2D(font)
        }
        else if (font is PDType0Font)
        {
            // A Type0 font with a CIDFontType2 descendant is passed to TTFGlyph2D whole, while a
            // CIDFontType0 descendant is passed on its own. Any other descendant leaves glyph2D
            // null.
            if (font.descendantFont is PDCIDFontType2)
            {
                glyph2D = TTFGlyph2D(font)
            }
            else if (font.descendantFont is PDCIDFontType0)
            {
                val cidType0Font = font.descendantFont as PDCIDFontType0
                glyph2D = CIDType0Glyph2D(cidType0Font)
            }
        }
        else
        {
            throw IllegalStateException("Bad font type: " + font.javaClass.simpleName)
        }

        // Only successful results are cached, so an unsupported font is checked again and throws
        // again on every call.
        if (glyph2D != null)
        {
            fontGlyph2D[font] = glyph2D
        }
        if (glyph2D == null)
        {
            throw UnsupportedOperationException("No font for " + font.name)
        }
        return glyph2D
    }
}
