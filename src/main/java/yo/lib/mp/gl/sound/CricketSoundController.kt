/*
 * Switches the cricket loop by season and sun elevation on each update; the loop is made from the
 * pool at first need, then only paused or resumed.
 */
package yo.lib.mp.gl.sound

import audio.SoundLoop

/** The crickets: heard on summer nights (the sun below -6 degrees, after civil twilight). */
class CricketSoundController(private val soundContext: SoundContext) {
    private var loop: SoundLoop? = null

    fun update() {
        val model = soundContext.context.model
        val on = model.season.id == "summer" && model.momentModel.astro().sun.elevation < -6.0
        val loop = loop
        if (!on) {
            loop?.isActive = false
            return
        }
        if (loop == null) {
            // Created already playing at the fixed volume, so nothing more is needed this time.
            this.loop = soundContext.pool.createLoop(PATH).also { it.setInitialVolume(VOLUME); it.play() }
            return
        }
        loop.isActive = true
    }

    companion object {
        const val PATH = "crickets/crickets.ogg"
        const val VOLUME = 0.4f
    }
}
