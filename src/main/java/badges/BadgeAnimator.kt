package badges

import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timer.RsTimer

/**
 * Fades the badge container in (direction 1) or out (direction 2) over [DURATION_MS], as the
 * badges are laid out for the target (the landscape view).
 */
class BadgeAnimator(private val container: DisplayObject) {
    private var target: DisplayObject? = null
    private var direction = 1
    private var startMs = 0L
    private val timer = RsTimer(16)

    init {
        timer.onTick.add(EventListener<RsTimer> { step() })
    }

    fun setTarget(value: DisplayObject?) {
        target = value
    }

    fun setDirection(value: Int) {
        direction = value
    }

    fun start() {
        startMs = geometry.Platform.currentTimeMs()
        timer.start()
        step()
    }

    fun isRunning(): Boolean = timer.isRunning()

    fun cancel() {
        timer.stop()
    }

    private fun step() {
        val f = Math.min(1f, (geometry.Platform.currentTimeMs() - startMs) / DURATION_MS.toFloat())
        container.setAlpha(if (direction == 1) f else 1 - f)
        if (f >= 1f) timer.stop()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
