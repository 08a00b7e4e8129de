package parts

import app.landscape.download.Landscape
import app.landscape.download.LandscapeComponent

/**
 * A group of the parts of a landscape on one layer: the items added to it are its children and
 * are attached with it.
 */
class LandscapeGroup : LandscapeComponent("group") {
    var groupLayer = 0
        private set

    /** Joins the landscape on the given layer. */
    fun attach(landscape: Landscape, layer: Int) {
        groupLayer = layer
        attachLandscape(landscape)
    }

    fun addItem(item: LandscapeComponent) {
        addComponent(item)
    }
}
