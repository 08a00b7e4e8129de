package app.street

import parts.LandscapePart
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorRect

/**
 * The trains of the station: a train passes along the rails every PERIOD_MS while the landscape
 * plays. startAnimation() sends one at once; tapping the weathercock sends one from the left,
 * the scissors one from the right. A train is a plain long shape.
 */
class TrainsPart : LandscapePart("trains", null) {
    private var train: ColorRect? = null
    private var toRight = true
    private var waitMs = PERIOD_MS
    private val tickListener = EventListener<Long> { tick(it) }

    fun startAnimation() {
        send(true)
    }

    fun onCockTap() {
        send(true)
    }

    fun onScissorsTap() {
        send(false)
    }

    private fun send(toRight: Boolean) {
        if (train != null) return
        val width = landscapeView?.width ?: return
        this.toRight = toRight
        val t = ColorRect()
        t.color = 0x8a2f2f
        t.setSize(width * 0.6f, 30f * vectorScale)
        t.x = if (toRight) -t.width else width
        t.y = RAILS_Y * vectorScale
        container.addChild(t)
        train = t
    }

    private fun tick(deltaMs: Long) {
        val width = landscapeView?.width ?: return
        val t = train
        if (t == null) {
            waitMs -= deltaMs
            if (waitMs > 0) return
            waitMs = PERIOD_MS
            send(Math.random() < 0.5)
            return
        }
        val step = (width + t.width) * deltaMs / PASS_MS
        t.x += if (toRight) step else -step
        if (t.x > width || t.x < -t.width) {
            container.removeChild(t)
            train = null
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
        private const val PERIOD_MS = 90000f
        private const val PASS_MS = 10000f
        private const val RAILS_Y = 1180f
    }
}
