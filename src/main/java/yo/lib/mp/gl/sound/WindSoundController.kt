package yo.lib.mp.gl.sound

import app.wind.WindModel
import audio.SoundLoop
import rs.core.event.EventListener
import kotlin.math.abs
import kotlin.math.min

/**
 * The wind's sound: a loop whose volume follows the wind speed of the landscape's weather, full
 * from 20 m/s. It sounds while enabled and the wind blows, and is refreshed by the wind model's
 * changes; otherwise it is paused.
 */
class WindSoundController(private val soundContext: SoundContext, private val windModel: WindModel) {
    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }
    private var loop: SoundLoop? = null
    private val windListener = EventListener<Any?> { refresh() }

    init {
        windModel.contextChanged.add(windListener)
    }

    fun refresh() {
        val speed = abs(soundContext.context.windSpeed)
        val volume = if (!enabled || speed.isNaN()) 0f else min(1f, speed / 20f)
        val loop = loop
        if (volume <= 0f) {
            loop?.isActive = false
            return
        }
        if (loop == null) {
            this.loop = soundContext.pool.createLoop(PATH).also { it.setInitialVolume(volume); it.play() }
            return
        }
        loop.volume = volume
        loop.isActive = true
    }

    fun dispose() {
        windModel.contextChanged.remove(windListener)
        loop?.dispose()
        loop = null
    }

    companion object {
        const val PATH = "wind/wind.ogg"
    }
}
