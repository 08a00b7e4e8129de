package flock

import rs.core.event.EventListener
import rs.lib.mp.pixi.Container

/**
 * A flock of birds of a kind (type, e.g. "seagull") at a distance, flying across the view at
 * speed (units a second) while on stage. The flock's art is the sprite named name in the part
 * named parentName.
 */
class Birds(val distance: Float, name: String, val parentName: String) : Container() {
    var type = "crow"
    var speed = 0f
        private set
    private val tickListener = EventListener<Long> { fly(it) }

    init {
        setName(name)
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    private fun fly(deltaMs: Long) {
        if (speed == 0f) return
        x += speed * deltaMs / 1000f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ticker.onTick.add(tickListener)
    }

    override fun doStageRemoved() {
        stage?.ticker?.onTick?.remove(tickListener)
        super.doStageRemoved()
    }
}
