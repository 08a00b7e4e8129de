/*
 * Inserts a Lights object into the parent of a given display object, right after it in the child
 * list, at the same position; dispose detaches and releases it.
 */
package app.lights

import lighting.Lights
import rs.lib.mp.pixi.DisplayObject

class LightsAttachment(val dob: DisplayObject, val lights: Lights) {
    init {
        val p = dob.requireParent()
        // Adding 1 to the index puts the lights directly after dob. If dob is not among the
        // children, indexOf gives -1, so the lights go in at index 0.
        val index = p.children.indexOf(dob) + 1
        p.addChildAt(lights, index)
        lights.x = dob.x
        lights.y = dob.y
        lights.name = "lights_" + dob.name
    }

    fun dispose() {
        dob.requireParent().removeChild(lights)
        lights.dispose()
    }
}
