package mist

import app.landscape.download.LandscapeComponent
import geometry.FloatRange

/**
 * Mist over a landscape: it lies [height] (landscape units, from low to high) above the ground,
 * between the distances of [distanceRange] from the viewer.
 */
class MistLayer : LandscapeComponent("mist") {
    var height: FloatRange? = null
        private set
    var distanceRange: FloatRange? = null
        private set

    fun setHeight(value: FloatRange) {
        height = value
    }

    fun setDistanceRange(value: FloatRange) {
        distanceRange = value
    }
}
