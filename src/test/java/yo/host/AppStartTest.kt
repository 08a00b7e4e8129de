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
import yo.dev.searchAndPick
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

        // The header's location button opens the search, and the place it returns is selected.
        searchAndPick(activity, listOf("prag")) { _, _, _ -> }
        assertEquals("gn:3067696", YoModel.locationManager.selectedId)
    }
}
