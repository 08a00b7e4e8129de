package app.chime

import yo.lib.mp.gl.sound.SoundContext

/**
 * Holds the sound context but releases nothing; LandscapeChimes still calls release on dispose.
 */
class SoundBinding(private val soundContext: SoundContext) {

    /** Currently has nothing to release. */
    fun release() {
    }
}
