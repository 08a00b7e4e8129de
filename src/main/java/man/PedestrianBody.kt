package man

import random.WeightedChooser
import rs.lib.mp.pixi.ColorRect

/**
 * The body of a pedestrian: a plain figure of its colour, with a hair variant (0 none) picked by
 * hairChooser when the pedestrian is refreshed.
 */
open class PedestrianBody(color: Int) : ColorRect() {
    var hairChooser: WeightedChooser<Int>? = null
    var hair = 0
        private set

    init {
        this.color = color
        setSize(16f, 48f)
        pivotX = 8f
        pivotY = 48f
    }

    fun refresh() {
        hair = hairChooser?.pick() ?: 0
    }
}
