package vectorgraphics.jfx.bkgrm

import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.paint.Color
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.scene.text.Text

// param docWidth relevant part of document
class BackgroundRemoval(val docWidth: Double, val docHeight: Double, val bkg: Color) : NodeFilter {

    override fun getPassFactor(node: Node): Double {
        // Containers always get 1.0 and skip all of the scoring below.
        if (node is Parent){
            return 1.0
        }
        var pass = 0.0

        if (node is Shape) {
            val fill = node.getFill()
            if (fill == null){
                pass += 3.0
            } else if (fill is Color) {
                // Fill counts by its rgbL2 against bkg, while the stroke below counts a fifth as
                // much.
                pass += rgbL2(fill, bkg)
            } else {
                pass += 1.0
            }

            val stroke = node.getStroke()
            if (stroke == null){
                pass -= 0.5
            } else if (stroke is Color) {
                pass += 0.2*rgbL2(stroke, bkg)
            } else {
                pass += 0.5
            }
        }

        if (node is Shape){
            if (node.getStroke() != null) {
                // Somehow go positive in stroke is barely visibly different
                // Relevant if no fill is given
                // TODO: test how effect turns out
                pass += 0.3
            }
            if (node is Rectangle){
                // smaller rectangles can be visibly different from background
                // TODO: Subject of change?
                // Alternative: See if contrast with other rectangles
                // Or make bigger rectangles transparent fill
                pass -= 1
            }
            if (node is Text){
                // text cannot be part of picture
                pass += 3
            }
            if (node is Path && node.getElements().size > 4){
                // Six elements add ln 2, about 0.69, and eleven add ln 7, about 1.95.
                pass += Math.log(node.getElements().size - 4.0)
                // Paths with many sides more likely part of picture than having big flat surface
                // Trade-off between positive an negative job done
            }
        } else {
            pass += 1
        }

        // Nodes drawn first among their siblings are more likely background
        val parent = node.getParent()
        // The node must have a parent. The first child subtracts 1, the second 0.5, and the tenth
        // 0.1.
        val index = parent.getChildrenUnmodifiable().indexOf(node)
        pass -= 1.0/(index+1)

        // bigger nodes are more likely background than smaller ones
        val bounds = node.boundsInParent
        // between 0 and 1 = 100% of page
        val sizeFac = bounds.width*bounds.height/(docWidth*docHeight)
        // A node covering the whole page subtracts 1 and a quarter page subtracts 0.25. Nodes
        // larger than the page subtract more.
        pass -= sizeFac

        // Logistic function, allows extremes (pass -->inf), still grows with p = 1/(1+e-pass).
        return Math.exp(pass)/(Math.exp(pass)+1)
    }

}
