package app.street.vehicle

import street.StreetLife
import kotlin.random.Random

/**
 * A sedan. chances holds the chance of each of its bodies (children sedan0, sedan1); one body is
 * picked with those chances when it is prepared, the last one where none is picked before.
 */
class SedanSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "SedanSymbol") {
    val chances = floatArrayOf(0.3f, 0.7f)
    var body = -1
        private set

    init {
        height = 165f
        scale = 12.5f
        setHeadlightRelative(80f, -27f)
        myColor = 0x708090
    }

    override fun updateVisibility() {
        var r = Random.nextFloat()
        body = chances.size - 1
        for (i in chances.indices) {
            r -= chances[i]
            if (r < 0f) {
                body = i
                break
            }
        }
        for (i in chances.indices) container.getChildByName("sedan$i")?.visible = i == body
    }

    companion object {
        const val DEFAULT_CHANCE_INDEX = 0
    }
}
