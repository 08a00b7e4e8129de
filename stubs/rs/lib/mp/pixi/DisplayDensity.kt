// Stand-in for the renderer (not the real engine): the dpi id of this device's display.
package rs.lib.mp.pixi

import geometry.ContextHolder

object DisplayDensity {
    /** The dpi id (0 to 4) whose scale is the nearest at or above the display's density. */
    fun current(): Int {
        val density = ContextHolder.context.resources.displayMetrics.density
        for (id in 0 until 4) {
            if (density <= DpiScales.INSTANCE.getScale(id)) return id
        }
        return 4
    }
}
