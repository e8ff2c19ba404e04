/*
 * Tests the background-removal and recolouring pipeline on a small scene: a white 100×100 page
 * rectangle, black text and a dark blue stroked path. The first test also covers the mapping from
 * copies back to originals and the blacklist. The others check that KeepAll with ColorIdentity
 * copies the scene unchanged, that LinearColor round-trips and keeps luminance under hue and
 * saturation changes, and how images and single colours are transformed. JUnit creates a new
 * instance for each test, so the scene fields are fresh every time.
 */
package vectorgraphics

import javafx.scene.Group
import javafx.scene.image.WritableImage
import javafx.scene.paint.Color
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import vectorgraphics.jfx.bkgrm.BackgroundRemoval
import vectorgraphics.jfx.bkgrm.ColorIdentity
import vectorgraphics.jfx.bkgrm.DocTransformer
import vectorgraphics.jfx.bkgrm.KeepAll
import vectorgraphics.jfx.bkgrm.LinearColor
import vectorgraphics.jfx.bkgrm.SmartColorTransform

class BkgrmTest {
    /**
     * The page fills exactly the 100×100 area given to BackgroundRemoval and has the background
     * colour white.
     */
    private val page = Rectangle(0.0, 0.0, 100.0, 100.0).apply { fill = Color.WHITE }
    private val text = Text(5.0, 20.0, "Hi").apply { fill = Color.BLACK }
    private val path = Path(MoveTo(10.0, 10.0), LineTo(20.0, 10.0), LineTo(20.0, 20.0)).apply { stroke = Color.DARKBLUE }
    private val source = Group(page, text, path)

    private fun dark() = DocTransformer(source, BackgroundRemoval(100.0, 100.0, Color.WHITE),
        SmartColorTransform(Color.WHITE, Color.BLACK, true, false), 0.5, true)

    @Test
    fun backgroundRemovedAndRecoloured() {
        val transformer = dark()
        val copy = transformer.transformFilter() as Group
        // The page is dropped; the text and the path remain, in source order.
        assertEquals(2, copy.children.size)
        val textCopy = copy.children[0] as Text
        // Black text turns nearly white in the dark copy.
        assertTrue((textCopy.fill as Color).brightness > 0.9)
        assertTrue(LinearColor((copy.children[1] as Path).stroke as Color).luminance > LinearColor(Color.DARKBLUE).luminance)
        // getOriginal maps a copy back to the source node it came from.
        assertSame(text, transformer.getOriginal(textCopy))

        // Blacklisting the copy leaves its original out of later runs, so only the path remains.
        // clearBlacklist brings the text back.
        transformer.blacklistTransformed(textCopy)
        assertEquals(listOf(Path::class.java), (transformer.transformFilter() as Group).children.map { it.javaClass })
        transformer.clearBlacklist()
        assertEquals(2, (transformer.transformFilter() as Group).children.size)
    }

    @Test
    fun keepAllWithIdentityCopiesEverything() {
        val copy = DocTransformer(source, KeepAll(), ColorIdentity(), 0.5, true).transformFilter() as Group
        // Node classes, fills and strokes all match the source child for child.
        assertEquals(source.children.map { it.javaClass }, copy.children.map { it.javaClass })
        assertEquals(source.children.map { (it as Shape).fill }, copy.children.map { (it as Shape).fill })
        assertEquals(source.children.map { (it as Shape).stroke }, copy.children.map { (it as Shape).stroke })
        // Child 1 is the text, whose position (5, 20) is kept.
        assertEquals(listOf(5.0, 20.0), (copy.children[1] as Text).let { listOf(it.x, it.y) })
    }

    @Test
    fun linearColorRoundTripsAndKeepsLuminance() {
        // Besides a grey, these are all six orderings of the channel values 200, 100 and 50.
        val colors = listOf(Color.gray(0.5), Color.rgb(200, 100, 50), Color.rgb(100, 200, 50), Color.rgb(50, 200, 100),
            Color.rgb(50, 100, 200), Color.rgb(100, 50, 200), Color.rgb(200, 50, 100))
        // Without a flip, a white target leaves colours as they are.
        val keep = SmartColorTransform(Color.WHITE, Color.WHITE, true, false)
        for (c in colors) {
            val linear = LinearColor(c)
            // Converting sRGB to linear and back lands within 0.01 per channel.
            assertColor(c, linear.sRGB())
            assertColor(c, keep.transform(c))
            assertColor(c, linear.withBrightness(linear.brightness).sRGB())
            // Turning the hue or changing the saturation keeps luminance to within 1e-9.
            assertEquals(linear.luminance, linear.withHue(linear.hue + 0.3).luminance, 1e-9)
            assertEquals(linear.luminance, linear.withSaturation(0.2).luminance, 1e-9)
        }
    }

    @Test
    fun imageIsTransformedPixelByPixel() {
        startFx()
        val image = WritableImage(2, 1)
        image.pixelWriter.setColor(0, 0, Color.WHITE)
        image.pixelWriter.setColor(1, 0, Color.BLACK)
        // With these flags, white and black pixels swap.
        val out = SmartColorTransform(Color.WHITE, Color.BLACK, false, true).transform(image)
        assertColor(Color.BLACK, out.pixelReader.getColor(0, 0))
        assertColor(Color.WHITE, out.pixelReader.getColor(1, 0))
        // With keepRelations, a single colour, such as a pixel, is mirrored like a list of one.
        val keep = SmartColorTransform(Color.WHITE, Color.BLACK, true, false)
        for (c in listOf(Color.gray(0.5), Color.DARKBLUE)) assertColor(keep.transform(listOf(c)).single(), keep.transform(c))
    }

    /**
     * Only the colour channels are compared, each within 0.01; opacity is not checked.
     */
    private fun assertColor(expected: Color, actual: Color) {
        assertEquals(expected.red, actual.red, 0.01)
        assertEquals(expected.green, actual.green, 0.01)
        assertEquals(expected.blue, actual.blue, 0.01)
    }
}
