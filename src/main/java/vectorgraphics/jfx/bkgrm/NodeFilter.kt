/*
 * Scores a node; DocTransformer keeps nodes scoring at least its threshold.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.Node

interface NodeFilter {
    fun getPassFactor(node: Node): Double
}
