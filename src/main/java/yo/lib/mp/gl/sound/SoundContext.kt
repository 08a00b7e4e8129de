package yo.lib.mp.gl.sound

import audio.SoundManager
import audio.SoundPool2
import audio.SoundPoolFactory
import settings.SoundSettings
import time.Ticker
import yo.lib.mp.gl.landscape.context.AppContext

/**
 * The sound side of a landscape context: one pool of sounds on the context's sound manager, the
 * settings they play with, and the play state. Sounds sound only while the context plays; the
 * tick source, when there is one, runs only then too. A change made while the state is stale
 * (after [invalidate]) reaches the pool on the next [update].
 */
class SoundContext(val manager: SoundManager, val context: AppContext) {
    val pool: SoundPool2 = SoundPoolFactory.create(manager)
    var settings = SoundSettings()
    var tickSource: Ticker? = null
    private var play = false
    private var valid = false
    private var disposed = false

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        invalidate()
        update()
    }

    /** Marks the state as stale: the next [update] applies it again. */
    fun invalidate() {
        valid = false
    }

    fun update() {
        if (valid || disposed) return
        valid = true
        pool.setPaused(!play)
        tickSource?.setRunning(play)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        tickSource?.setRunning(false)
        pool.dispose()
    }
}
