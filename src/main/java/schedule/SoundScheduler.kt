package schedule

import geometry.Platform

/** Runs scheduled sounds on the main thread once their delay has passed. */
class SoundScheduler {
    private val pending = HashMap<ScheduledSound, () -> Unit>()

    fun schedule(sound: ScheduledSound) {
        val fire = {
            pending.remove(sound)
            sound.run(false)
        }
        pending[sound] = fire
        Platform.getMainThread().postDelayed2(fire, sound.delayMs)
    }

    /** Drops a sound that has not played yet and tells it so. */
    fun cancel(sound: ScheduledSound) {
        val fire = pending.remove(sound) ?: return
        Platform.getMainThread().cancel(fire)
        sound.run(true)
    }
}
