package yo.host

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.dev.twoFingerDrag
import yo.lib.mp.model.YoModel

/** The start as the program joins it: the Application starts the host, MainActivity opens the window. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AppStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theStartLoadsTheHostAndOpensTheHomeLandscapeThatADragPans() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is YoWindowApplication)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(oc.AppHost.isLoadTaskFinished)
        assertEquals("#home", YoModel.locationManager.selectedId)

        val win = activity.mainFragment()!!.windowController
        val landscape = win.controller!!.landscapeController!!.nest.landscape
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, landscape.info!!.id)

        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val before = landscape.view.transform.pan.data[0]
        twoFingerDrag(surface, surface.width * 0.6f, surface.width * 0.3f, surface.height / 2f)
        // The content follows the fingers: it moves, by no more than they did.
        val moved = kotlin.math.abs(landscape.view.transform.pan.data[0] - before)
        assertTrue("moved $moved", moved > 0f && moved <= surface.width * 0.3f)
        // The view buttons slide in; Save (its text from the English locale) keeps the panned view.
        val save = find(win.glView.hud, "action-button")!!
        val orientation = landscape.requireStage().orientation
        assertTrue(idleUntil(3000) { save.height > 0f && save.localToGlobal(floatArrayOf(0f, 0f), FloatArray(2))[0] >= 0f })
        tap(surface, save)
        assertTrue(idleUntil { landscape.info!!.getOrientationInfo(orientation).transform != null })

        // A tap on the header's location button opens the search; the picked place is selected and the
        // window shows it (name, weather, landscape), and home again once home is picked.
        val location = win.gameView.location()
        val button = (win.glView.hud.header as app.header.Header).getLocationButton()
        assertTrue(idleUntil { location.weather.current.weather.have })
        val homeTemperature = location.weather.current.weather.temperature
        searchAndPick(activity, listOf("reykj")) { _, _, _ -> }
        assertEquals("gn:1000010", YoModel.locationManager.selectedId)
        assertTrue(idleUntil { texts(button) == listOf("Reykjavik") && location.weather.current.weather.temperature != homeTemperature })
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("gn:1000010"), win.glView.hud.landscapeNest.landscape.info!!.id)
        searchAndPick(activity, listOf("")) { _, _, _ -> }
        assertEquals("#home", YoModel.locationManager.selectedId)
        assertTrue(idleUntil { texts(button) == listOf("Oxford") && location.isHome() })
    }

    private fun find(o: rs.lib.mp.pixi.DisplayObject, name: String): rs.lib.mp.pixi.DisplayObject? =
        if (o.name == name) o else (o as? rs.lib.mp.pixi.Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    private fun texts(o: rs.lib.mp.pixi.DisplayObject): List<String> = (if (o is text.TextField && o.isVisible) listOf(o.text) else emptyList()) +
        ((o as? rs.lib.mp.pixi.Container)?.children?.flatMap { texts(it) } ?: emptyList())
}
