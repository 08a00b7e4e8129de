package ocean.scene

import app.street.openFromStart
import app.street.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** With the egg hunt on, the ocean floats its egg (15) on the water; once it is up, a tap finds it, and it comes up no more. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class OceanEggFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theOceansEggSurfacesAndATapFindsIt() {
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        val ocean = openFromStart("com.yowindow.ocean")
        assertTrue(idleUntil(20000) { find(ocean.view) != null })
        val egg = find(ocean.view)!!
        assertEquals(15, egg.egg.id)
        // It dives for up to 4 s, then rises in 3 s and floats for at least half a second.
        assertTrue(idleUntil(20000) { egg.isVisible && egg.content.y < egg.height })
        val win = startedActivity!!.mainFragment()!!.windowController
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), egg)
        assertTrue(egg.egg.isFound)
        assertEquals(15, ocean.context.eggHunt.findMissingEggsCount())
        // Found, it stays out of sight through the next sink, dive and rise (up to 10 s of the landscape's clock).
        val ticker = ocean.stage!!.renderer.ticker
        val tapped = ticker.time
        var seen = false
        idleUntil(60000) { seen = seen || egg.isVisible; ticker.time - tapped > 10000 }
        assertFalse(seen)
    }

    private fun find(o: DisplayObject): EggActor? =
        o as? EggActor ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
