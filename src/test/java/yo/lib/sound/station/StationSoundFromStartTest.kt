/*
 * Opens the station landscape the way the app does at start, and checks which looping sounds its
 * sun and season start. The test first digs through two private fields to reach the pool its sound
 * controller plays through. It then moves the moment from day to night. Robolectric's sound pool
 * never reports loads by itself, so the test calls the pool's load listener by hand and then reads
 * what the shadow recorded as played.
 */
package yo.lib.sound.station

import org.junit.Rule
import yo.dev.StandInServerRule
import android.media.SoundPool
import app.sound.PoolSound
import app.sound.SoundPoolManager
import app.street.StationLandscape
import app.street.openFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSoundPool
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.gl.sound.SoundContext
import java.time.Instant

/** The station's sounds from the start: its sun and season pick the birds by a summer day and the crickets by a summer night. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class StationSoundFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun birdsSingOnASummerDayAndCricketsOnASummerNight() {
        val station = openFromStart("com.yowindow.station") as StationLandscape
        // Reads a private field by name from the object's own class through reflection; it is used
        // twice to go from the landscape through its sound controller to the pool.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        val pool = (field(field(station, "soundController")!!, "soundContext") as SoundContext).pool as SoundPoolManager
        val moment = station.context.momentController
        // Each sound is cast to PoolSound so its sound id and volume can be read.
        val birds = pool.getOrCreateSound("birds/birds.ogg") as PoolSound
        val crickets = pool.getOrCreateSound("crickets/crickets.ogg") as PoolSound
        fun sounding(sound: PoolSound) = sound.isStarted && sound.isActive

        moment.setInstantLocalTimeMs(Instant.parse("2024-06-21T12:00:00Z").toEpochMilli())
        // The wait also requires a sound id other than -1, because that id is the one the
        // load-complete call below reports.
        assertTrue(idleUntil { sounding(birds) && birds.getSoundId() != -1 })
        assertEquals(0.5f, birds.volume, 0f)
        assertFalse(sounding(crickets))
        // The birds' placeholder loaded from the assets; once Android reports the load, the pool loops it.
        val shadow = shadowOf(pool.soundPool)
        // The shadow keeps the load listener and the played sounds in private fields, so both are
        // read by reflection.
        fun shadowField(name: String) = ShadowSoundPool::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shadow)
        (shadowField("listener") as SoundPool.OnLoadCompleteListener).onLoadComplete(pool.soundPool, birds.getSoundId(), 0)
        val played = { (shadowField("playedSounds") as List<*>).map { it as ShadowSoundPool.Playback } }
        // In SoundPool.play a loop count of -1 means repeat until stopped, so this proves the
        // birds were started looping.
        assertTrue(idleUntil { played().any { it.soundId == birds.getSoundId() && it.loop == -1 } })

        // The moment moves into the night, where the crickets must start and the birds stop.
        moment.setInstantLocalTimeMs(Instant.parse("2024-06-21T23:30:00Z").toEpochMilli())
        assertTrue(idleUntil { sounding(crickets) && crickets.getSoundId() != -1 })
        assertFalse(sounding(birds))
    }
}
