/*
 * Plays a chain of randomly chosen ambient sounds. onStart records the start time and schedules
 * one sound, and each SoundPlayback, when the scheduler runs it, plays its sound and schedules the
 * next, so one playback is pending at a time. While enabled, the shared volume field ramps up over
 * the first 15 seconds; after that it stays at 1 and a farm animal sometimes replaces birdsong.
 * onStop cancels the pending playback, which ends the chain.
 */
package app.ambient

import audio.SoundManager
import geometry.Platform
import random.RandomUtils
import random.RandomSource
import schedule.ScheduledSound
import text.PathUtils

class AmbientSoundPlayer(soundManager: SoundManager): AlarmEffect(soundManager) {
    private var pendingSound: ScheduledSound? = null
    private var startTime = 0L
    private var volume = 0f

    override fun onStart() {
        startTime = Platform.currentTimeMillis()
        scheduleSound()
    }

    override fun onStop() {
        pendingSound?.let { scheduler.cancel(it) }
    }

    private fun scheduleSound() {
        // Random delay of 0 to 2000 ms before this sound plays.
        val t = (RandomSource.nextFloat() * 2000).toLong()
        val dt = System.currentTimeMillis() - startTime
        var sound: String? = null
        var count = 0
        var vol = 1f
        val dawn = enabled && dt <= 15000

        if (dawn) {
            if (enabled) {
                // Linear dawn ramp: dt = 7500 gives volume 0.5, reached fully at 15000.
                volume = dt.toFloat() / 15000
            }
        }
        else {
            volume = 1f
            // A 5% chance of an animal; f then splits it as under 0.05 horse, 0.05 to 0.2 cow, 0.2
            // to 0.9 rooster, otherwise goat.
            if (RandomSource.nextFloat() < 0.05) {
                val f = RandomSource.nextFloat()
                sound = if (f < 0.05) {
                    "horse_neigh-" + PathUtils.idToName(RandomUtils.randomInt(1, 2))
                }
                else if (f < 0.2) {
                    "moo_far-" + PathUtils.idToName(RandomUtils.randomInt(1, 4))
                }
                else if (f < 0.9) {
                    "rooster_far-" + PathUtils.idToName(RandomUtils.randomInt(1, 3))
                }
                else {
                    "goat_far"
                }
            }
        }

        // Birdsong unless a farm animal was picked above
        if (sound == null) {
            vol = 0.1f
            // At dawn there is a 10% chance of a fixed id: 15 with 70% odds, otherwise 5.
            val id = if (dawn && RandomSource.nextFloat() < 0.1) {
                if (RandomSource.nextFloat() < 0.7) 15 else 5
            }
            else {
                TWEET_IDS[RandomUtils.randomInt(0, TWEET_IDS.size - 1)]
            }
            sound = "multi_tweet-" + PathUtils.idToName(id)
            // Id 5 never repeats; other tweets repeat with 30% odds, and under 2% they take the
            // longer range.
            if (id != 5) {
                val f = RandomSource.nextDouble()
                if (f < 0.3f) {
                    count = RandomUtils.randomInt(2, 5) - 1
                    if (f < 0.02f) {
                        count = RandomUtils.randomInt(5, 8) - 1
                    }
                }
            }
        }

        checkNotNull(sound)
        val b = SoundPlayback(t, this, sound, vol, count)
        scheduler.schedule(b)
        pendingSound = b
    }

    private fun playCoreSound(name: String, volume: Float, count: Int) {
        val sound = "core/$name"
        val pan = RandomUtils.randomFloat(-1f, 1f)
        // Multiplies a random factor between 0.2 and 1.2 by the master volume, the per-sound
        // volume and the dawn ramp.
        val vol = (RandomSource.nextFloat() * 1f + 0.2f) * masterVolume() * volume * this.volume
        val spm = soundPoolManager()
        checkNotNull(spm)
        spm.play(sound, vol, pan, count)
    }

    companion object {
        /**
         * Leaves out 5, so that id is only picked by the dawn branch.
         */
        private val TWEET_IDS = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }

    private class SoundPlayback constructor(dt: Long, private val owner: AmbientSoundPlayer, private val sound: String, private val volume: Float, private val count: Int) : ScheduledSound(dt) {

        override fun run(cancelled: Boolean) {
            // Cleared first so onStop no longer cancels a playback that has already run; a
            // cancelled run returns without rescheduling, which ends the chain.
            owner.pendingSound = null
            if (cancelled) return
            owner.playCoreSound(sound, volume, count)
            owner.scheduleSound()
        }
    }
}
