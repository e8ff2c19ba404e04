/*
 * Filter that gives every node the pass factor 1.0.
 */
package vectorgraphics.jfx.bkgrm

import javafx.scene.Node

class KeepAll : NodeFilter {
    override fun getPassFactor(node: Node): Double {
        return 1.0
    }
}
