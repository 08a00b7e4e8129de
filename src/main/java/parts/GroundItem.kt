package parts

import app.landscape.download.LandscapeComponent
import rs.lib.mp.pixi.DisplayObject

/**
 * A piece of the ground of a landscape: the display object of that name in its parent's
 * container, standing at a distance (landscape units) from the viewer. A solid item is one the
 * actors cannot walk through.
 */
open class GroundItem(name: String, distance: Float) : LandscapeComponent(name) {
    var isSolid = false
        private set

    init {
        setDistance(distance)
    }

    /** The display object this item stands for, found when the item is attached. */
    var dob: DisplayObject? = null
        private set

    fun setSolid(value: Boolean) {
        isSolid = value
    }

    override fun doAttach() {
        dob = (parent ?: this).container.getChildByName(name)
    }

    override fun doDetach() {
        dob = null
    }
}
