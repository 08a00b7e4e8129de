package parts

import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorRect

/**
 * Birds of a kind (birdType, e.g. "crow") at a distance, one of which flies across the view every
 * period (seconds) while the landscape plays. The bird is a plain dark shape in the part named
 * parentName.
 */
class Birds(distance: Float, name: String, val parentName: String) : LandscapePart(name, null) {
    var birdType = "crow"
    private var periodMs = 60000f
    private var waitMs = 0f
    private var bird: ColorRect? = null
    private val tickListener = EventListener<Long> { tick(it) }

    init {
        this.distance = distance
    }

    private var speed = Float.NaN

    /** How fast a bird flies, in view units a second; unset, it crosses the view in 8 s. */
    fun setSpeed(value: Float) {
        speed = value
    }

    fun setPeriod(seconds: Float) {
        periodMs = seconds * 1000f
        waitMs = periodMs
    }

    private fun tick(deltaMs: Long) {
        val width = landscapeView?.width ?: return
        val flying = bird
        if (flying == null) {
            waitMs -= deltaMs
            if (waitMs > 0) return
            waitMs = periodMs
            val b = ColorRect()
            b.color = 0x222222
            b.setSize(12f, 4f)
            b.x = -12f
            b.y = (landscapeView?.height ?: 0f) * 0.2f
            container.addChild(b)
            bird = b
            return
        }
        flying.x += if (speed.isNaN()) width * deltaMs / FLIGHT_MS else speed * deltaMs / 1000f
        if (flying.x > width) {
            container.removeChild(flying)
            bird = null
        }
    }

    override fun doAttach() {
        super.doAttach()
        landscape?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doDetach() {
        landscape?.renderer?.ticker?.onTick?.remove(tickListener)
        super.doDetach()
    }

    companion object {
        private const val FLIGHT_MS = 8000f
    }
}
