package man

import app.landscape.download.LandscapeView
import street.PedestrianPath
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A pedestrian of the street: walks at speed (units a second) to the x of its path, then asks
 * for the next one. Its traits are bits by trait number (see [PersonTraits]).
 */
open class Pedestrian(landscapeView: LandscapeView, private val body: PedestrianBody, val traits: Int) :
    LandscapeActor(landscapeView, body) {
    var path: PedestrianPath? = null
    var speed = 40f

    fun getBody(): PedestrianBody = body

    /** Picks the look of the pedestrian again. */
    fun refresh() {
        body.refresh()
    }

    /** Walks deltaMs on; whether the pedestrian has reached its path. */
    fun walk(deltaMs: Long): Boolean {
        val target = path?.x ?: return true
        val step = speed * deltaMs / 1000f
        val dx = target - x
        if (Math.abs(dx) <= step) {
            x = target
            return true
        }
        x += if (dx > 0) step else -step
        isFlipX = dx < 0
        return false
    }
}
