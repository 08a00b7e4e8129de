package oa

import audio.SoundManager
import rs.core.event.EventListener

/**
 * A layer of landscape sound, such as the sea. It is available until disposed; playback is allowed
 * while its sound manager is there and not muted (volume above 0). A subclass hears when it is
 * paused or resumed and when playback becomes allowed or not, and releases its sounds in
 * [onDispose].
 */
abstract class SoundLayer(private val manager: SoundManager?) {
    var isPaused = false
        private set
    var isAvailable = true
        private set
    var isPlaybackAllowed = canPlay()
        private set

    private val volumeListener = EventListener<Any?> {
        val allowed = canPlay()
        if (isAvailable && allowed != isPlaybackAllowed) {
            isPlaybackAllowed = allowed
            onPlaybackChanged(allowed)
        }
    }

    init {
        manager?.volumeListeners?.add(volumeListener)
    }

    private fun canPlay(): Boolean = manager != null && !manager.isReleased && manager.volume > 0f

    fun setPaused(value: Boolean) {
        if (isPaused == value || !isAvailable) return
        isPaused = value
        onPausedChanged(value)
    }

    fun dispose() {
        if (!isAvailable) return
        isAvailable = false
        manager?.volumeListeners?.remove(volumeListener)
        onDispose()
    }

    protected abstract fun onDispose()

    protected open fun onPausedChanged(paused: Boolean) {
    }

    protected open fun onPlaybackChanged(playing: Boolean) {
    }
}
