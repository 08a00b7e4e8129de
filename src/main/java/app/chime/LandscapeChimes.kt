/*
 * Keeps the landscape sound scene and its wind sound in step with the app context. The
 * SoundContext gets its own tick source, and start subscribes to context changes. Each full
 * change, each reset and each changed weather level calls refreshSound, which updates the scene
 * before the wind sound. dispose removes the subscription and then releases the binding, the wind
 * sound, and last the scene they were built on.
 */
package app.chime

import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import time.Ticker as TickSource
import app.wind.WindModel
import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController as WindSound

class LandscapeChimes(private val landscapeContext: AppContext, windModel: WindModel) {
    /**
     * NaN compares unequal to every level, so the first weather change after construction always
     * refreshes.
     */
    private var lastLevel = Double.NaN
    private val soundScene: SoundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val soundBinding = SoundBinding(soundScene)
    private val windSound: WindSound = WindSound(soundScene, windModel)

    init {
        soundScene.tickSource = TickSource()
        windSound.enabled = false
    }

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            refresh(value)
        }
    }

    fun dispose() {
        landscapeContext.onChange.remove(contextListener)
        soundBinding.release()
        windSound.dispose()
        soundScene.dispose()
    }

    fun setSoundEnabled(value: Boolean) {
        soundScene.setPlay(value)
    }

    fun start() {
        landscapeContext.onChange.add(contextListener)
        refreshSound()
    }

    private fun refresh(e: DeltaEvent) {
        val delta = e.data as LandscapeContextDelta
        if (delta.all || delta.reset) {
            lastLevel = landscapeContext.model.weather.getCurrent().level.value
            refreshSound()
            return
        }

        if (!delta.weather) return

        val level = landscapeContext.model.weather.getCurrent().level.value.toFloat()
        // Levels are compared after a round trip through Float, so a change smaller than Float
        // precision does not trigger a refresh.
        if (lastLevel != level.toDouble()) {
            lastLevel = level.toDouble()
            refreshSound()
        }
    }

    private fun refreshSound() {
        soundScene.update()
        windSound.refresh()
    }
}
