/*
 * Builds the hills layer from HillHeights.heights: the first two heights get their own hill
 * actors, and every further height becomes a static ground item named by its one-based position.
 */
package app.actor

import app.landscape.download.LandscapeComponent
import parts.GroundItem

class HillsLayer : LandscapeComponent("hills") {
    init {
        for ((index, heightManual: Float) in HillHeights.heights.withIndex()) {
            // Names are one-based, so index 0 becomes hill1.
            val hillIdx = index + 1
            val name = "hill" + hillIdx
            when (name) {
                "hill1" -> addChild(HillOne(heightManual))
                "hill2" -> addChild(HillTwo(heightManual))
                else -> {
                    addChild(GroundItem(name, heightManual).apply {
                        setDepth(heightManual)
                        setStatic(true)
                    })
                }
            }
        }
    }

}
