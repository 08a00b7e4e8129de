package sky

import app.landscape.download.LandscapeComponent
import geometry.FloatRange
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorRect

/**
 * Hot-air balloons in the sky: after a gap picked from intervalRange (seconds) a balloon drifts
 * across the view, offsetY above the bottom of the part named parentName, while the landscape
 * plays. A balloon is a plain coloured shape.
 */
class Balloons(name: String, val parentName: String) : LandscapeComponent(name) {
    var intervalRange = FloatRange(300f, 900f)
    private var offsetY = 0f
    private var waitMs = Float.NaN
    private var balloon: ColorRect? = null
    private val tickListener = EventListener<Long> { tick(it) }

    private var areaWidth = Float.NaN

    /** The width the balloons cross; unset, the view's. */
    fun setWidth(value: Float) {
        areaWidth = value
    }

    fun setOffsetY(value: Float) {
        offsetY = value
    }

    private fun tick(deltaMs: Long) {
        val viewWidth = landscapeView?.width ?: return
        val width = if (areaWidth.isNaN()) viewWidth else areaWidth
        if (waitMs.isNaN()) waitMs = intervalRange.random * 1000f
        val flying = balloon
        if (flying == null) {
            waitMs -= deltaMs
            if (waitMs > 0) return
            waitMs = intervalRange.random * 1000f
            val b = ColorRect()
            b.color = 0xd9443a
            b.setSize(30f, 40f)
            b.x = width
            b.y = offsetY
            container.addChild(b)
            balloon = b
            return
        }
        flying.x -= width * deltaMs / DRIFT_MS
        if (flying.x < -flying.width) {
            container.removeChild(flying)
            balloon = null
        }
    }

    override fun doAttach() {
        landscape?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doDetach() {
        landscape?.renderer?.ticker?.onTick?.remove(tickListener)
    }

    companion object {
        private const val DRIFT_MS = 120000f
    }
}
