package yf

import org.junit.Rule
import yo.dev.StandInServerRule
import android.media.SoundPool
import app.forecast.WeatherModel
import app.sound.PoolSound
import app.sound.SoundPoolManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import app.street.openFromStart
import app.street.startedActivity
import ocean.scene.OceanLandscape
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** The ocean's sound pack comes from the appdata stand-in, and the wind's level sets its three loops' volumes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class OceanSoundFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun calmWaterIsHeardInTheFirstLoopAndAStormInTheThird() {
        val ocean = openFromStart("com.yowindow.ocean") as OceanLandscape
        assertTrue(idleUntil(30000) { ocean.musicTask?.loops?.all { (it as PoolSound).getSoundId() != -1 } == true })
        val loops = ocean.musicTask!!.loops
        // The pack's placeholders opened; Android then reports each load through the pool's listener.
        val pool = ocean.musicTask!!.pool as SoundPoolManager
        val listener = ShadowSoundPool::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(shadowOf(pool.soundPool))
        for (loop in loops) (listener as SoundPool.OnLoadCompleteListener).onLoadComplete(pool.soundPool, (loop as PoolSound).getSoundId(), 0)
        assertTrue(idleUntil(10000) { ocean.musicTask!!.isFinished })
        assertTrue(loops.all { it.loadTask.isSuccess })
        fun volumes() = loops.map { it.volume }.toFloatArray()
        // The task's finish callback makes the sound layer, which takes the loops' volumes from 1.
        assertTrue(idleUntil { volumes().all { it < 1f } })

        ocean.context.model.setWeather(WeatherModel().apply { windSpeed = 0f })
        assertTrue(idleUntil { volumes()[0] > 0f })
        assertArrayEquals(floatArrayOf(0.05f, 0f, 0f), volumes(), 1e-4f)
        // A breeze: the calm loop leads, the other two come in; a storm: the third loop alone.
        ocean.context.model.setWeather(WeatherModel().apply { windSpeed = 4f })
        assertTrue(idleUntil { volumes()[2] > 0f })
        val breeze = volumes()
        assertTrue(breeze.toList().toString(), breeze[0] > breeze[2] && breeze[2] > 0f && breeze[1] > 0f)
        ocean.context.model.setWeather(WeatherModel().apply { windSpeed = 20f })
        assertTrue(idleUntil { volumes()[0] == 0f })
        assertArrayEquals(floatArrayOf(0f, 0f, 0.5f), volumes(), 1e-4f)

        // The loops play while the landscape plays, and stop when the nest stops (as when the window hides).
        assertTrue(idleUntil { loops.all { it.isActive } })
        val nest = startedActivity!!.mainFragment()!!.windowController.controller!!.landscapeController!!.nest
        nest.isPlay = false
        assertTrue(idleUntil { loops.none { it.isActive } })
    }
}
