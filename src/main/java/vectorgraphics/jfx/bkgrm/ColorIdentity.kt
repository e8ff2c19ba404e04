/*
 * Returns every color unchanged, so list and image transforms simply copy their input.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.paint.Color

class ColorIdentity : ColorTransform {

    override fun transform(color: Color): Color {
        return color
    }

}
