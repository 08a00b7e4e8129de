package yo.lib.mp.gl.sound

import audio.SoundLoop

/**
 * The birds' song: heard by day (the sun above -6 degrees, civil twilight), loudest in spring and
 * summer, softer in autumn, and not in winter.
 */
class BirdMultiSoundController(private val soundContext: SoundContext) {
    private var loop: SoundLoop? = null

    fun update() {
        val model = soundContext.context.model
        val day = model.momentModel.astro().sun.elevation > -6.0
        val volume = if (!day) 0f else when (model.season.id) {
            "spring", "summer" -> 0.5f
            "autumn" -> 0.25f
            else -> 0f
        }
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

    companion object {
        const val PATH = "birds/birds.ogg"
    }
}
