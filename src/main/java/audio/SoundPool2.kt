package audio

import geometry.Platform
import rs.core.thread.ThreadController

/**
 * A set of short sounds and loops that share one output and one master volume; a sound is made
 * once per path and then played again. Used on the main thread.
 */
abstract class SoundPool2(val manager: SoundManager) {
    val dispatcher: ThreadController = Platform.getDispatcher()
    protected val sounds = HashMap<String, SoundLoop>()
    private var disposed = false
    private val stoppedSounds = HashSet<SoundLoop>()

    protected abstract fun createSound(path: String): SoundLoop

    abstract fun play(path: String, volume: Float, pan: Float, loops: Int)

    abstract fun setPaused(paused: Boolean)

    fun setPlay(play: Boolean) = setPaused(!play)

    fun isDisposed(): Boolean = disposed

    open fun dispose() {
        disposed = true
    }

    fun getOrCreateSound(path: String): SoundLoop = sounds.getOrPut(path) { createSound(path) }

    /** A loop that plays on and on once started. */
    fun createLoop(path: String): SoundLoop = getOrCreateSound(path).also { it.setLoopCount(-1) }

    /** The pool is active while some of its sounds are started and not stopped. */
    fun isActive(): Boolean = !disposed && sounds.values.any { it.isStarted && it !in stoppedSounds }

    fun onSoundStopped(sound: SoundLoop) {
        stoppedSounds.add(sound)
    }

    /** Plays the sound once. */
    fun playSound(path: String, volume: Float, pan: Float) = play(path, volume, pan, 0)
}
