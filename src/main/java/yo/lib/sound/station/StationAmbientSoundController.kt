package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext

/**
 * Holds the sound context for station ambience; update and dispose currently do nothing, so
 * calling them has no effect.
 */
internal class StationAmbientSoundController(private val soundContext: SoundContext) {

    fun update() {
    }

    /**
     * Termination code. Invocation is responsibility of the owner.
     */
    fun dispose() {
    }
}
