package app.sound

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import app.actor.SeasonalLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** The village's sounds from the start: an actor's action sound loads from the assets and plays through the pool. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi", shadows = [VillageSoundFromStartTest.AssetSoundIds::class])
class VillageSoundFromStartTest {
    /** Android gives each load its own sound id; Robolectric's pool gives every asset load 0, so the village's sounds could not be told apart. */
    @Implements(SoundPool::class)
    class AssetSoundIds : ShadowSoundPool() {
        @Implementation
        protected fun load(afd: AssetFileDescriptor, priority: Int): Int = load(afd.toString(), priority)
    }

    @Test
    fun theGrandpasBalalaikaLoadsFromTheAssetsAndLoopsInTheVillagesPool() {
        val server = StandInServer.start()
        try {
            val win = Robolectric.buildActivity(MainActivity::class.java).setup().get().mainFragment()!!.windowController
            val village = { win.controller?.landscapeController?.nest?.landscape as? SeasonalLandscape }
            assertTrue(idleUntil { runCatching { village()!!.life.grandpaActor.getScript() != null }.getOrDefault(false) })
            assertEquals(1f, win.soundManager.volume)
            val pool = village()!!.life.snowFx as SoundPoolManager
            village()!!.performAction("balalayka")
            val sound = pool.getOrCreateSound("balalaika.ogg") as PoolSound
            // The asset opened and the pool took it; Android then reports the load through the pool's listener.
            assertTrue(idleUntil { sound.getSoundId() != -1 })
            val shadow = shadowOf(pool.soundPool)
            fun field(name: String) = ShadowSoundPool::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shadow)
            (field("listener") as SoundPool.OnLoadCompleteListener).onLoadComplete(pool.soundPool, sound.getSoundId(), 0)
            val played = field("playedSounds") as List<*>
            // Other actors' sounds share the pool, and a volume change can start the loop again: each of its playbacks loops.
            val mine = { played.map { it as ShadowSoundPool.Playback }.filter { it.soundId == sound.getSoundId() } }
            assertTrue(idleUntil { mine().isNotEmpty() })
            assertTrue(mine().all { it.loop == -1 })
            // The dog's howl as DogActor plays it (no extension: the load adds ".mp3") loads from its placeholder too.
            pool.playSound("village_dog_howl", 1f, 0f); assertTrue(idleUntil { (pool.getOrCreateSound("village_dog_howl") as PoolSound).getSoundId() != -1 })
        } finally {
            server.stop()
        }
    }
}
