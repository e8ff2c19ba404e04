/*
 * Picks a container type from the file name's extension alone, matched case-insensitively; the
 * content is not inspected before the chosen constructor runs.
 */
package vectorgraphics.jfx

import java.io.File
import java.io.IOException
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.xml.sax.SAXException

@Throws(InvalidPasswordException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
fun load(file: File): DiagramContainer {
	val name = file.getName()
	// Lowercasing with the default locale lets a name such as "Plan.PDF" match ".pdf".
	val lcname = name.lowercase(Locale.getDefault())
	if (lcname.endsWith(".pdf")) {
		return PDFFile(file)
	} else if (lcname.endsWith(".svg")) {
		return SVGFile(file)
	} else if (lcname.endsWith(".png") || lcname.endsWith(".gif") || lcname.endsWith(".jpg") || lcname.endsWith(".bmp")) {
		return ImageFile(file)
	} else {
		// Any other extension, or a name without one, ends here with an exception instead of a
		// null result.
		throw IllegalArgumentException("File type is not supported: " + file.getName())
	}
}
