package app.tutorial

import app.window.LandscapeWindow
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.lib.mp.pixi.PanEvent
import kotlin.math.abs

/**
 * Teaches that a sideways swipe over the landscape moves its time. Once started it watches the
 * window stage's pans: a swipe across a quarter of the stage's width (any sideways swipe when
 * started as skipped, the reminder) finishes it. [stop] ends it without a swipe, with option 1
 * (closed) selected. [eventDispatcher] fires when it ends either way.
 */
class TimeSwipeTutorial(private val window: LandscapeWindow) {
    val eventDispatcher = EventQueue()
    private var running = false
    private var finished = false
    private var skipped = false
    private var selectedOption = 0
    private var swipeX = 0f

    private val panListener = object : EventListener<PanEvent> {
        override fun onEvent(value: PanEvent) {
            when (value.type) {
                1 -> swipeX = 0f
                0 -> swipeX += value.dx
                2 -> {
                    val stage = window.glView.stage
                    val needed = if (skipped) 1f else stage.viewportWidth / 4f
                    if (abs(swipeX) >= needed) end(true)
                }
            }
        }
    }

    fun isFinished(): Boolean = finished

    /** 1 when the tutorial was closed without a swipe. */
    fun getSelectedOption(): Int = selectedOption

    fun setSkipped(value: Boolean) {
        skipped = value
    }

    fun start2() {
        if (running) return
        running = true
        finished = false
        selectedOption = 0
        swipeX = 0f
        window.glView.stage.panSignal.add(panListener)
    }

    fun stop() {
        if (!running) return
        selectedOption = 1
        end(false)
    }

    private fun end(swiped: Boolean) {
        running = false
        finished = swiped
        window.glView.stage.panSignal.remove(panListener)
        eventDispatcher.dispatch()
    }

    private var enabled = false

    /** Whether [start] shows the tutorial. */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun start() {
        if (enabled) start2()
    }
}
