package yo.radar

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.file.runToEnd
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.radar.view.RadarPlayButton

/** The radar as the window's host opens it: the screen signs in to the radar server (the stand-in) and shows its tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RadarFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun theRadarOfTheSelectedLocationSignsInAndShowsTheServersTiles() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // With no geolocation here the home's place is read as the home detection would read it.
        val homeId = YoModel.locationManager.getHomeId()
        assertTrue(LocationInfoLoadTask(LocationSpec(homeId)).runToEnd().isSuccess)
        main.mainFragment()!!.openRadarActivity2()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, intent.component!!.className)

        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        val play = radar.findViewById<RadarPlayButton>(R.id.top_button)
        // Ready once the server's frames and the live frame's tiles are in.
        waitFor { play.isEnabled }
        assertNotNull(YoModel.radar.authenticationData?.accessToken)
        // The radar layer lies over the base map, translucent; the marker has no tile tag.
        val tiles = images(radar.findViewById(R.id.map)).filter { it.tag != null && it.alpha < 1f }
        assertTrue(tiles.isNotEmpty())
        assertTrue(tiles.all { (it.drawable as BitmapDrawable).bitmap.width == 256 })

        // The radar turned the app's logging on: a warning logged after it (the landscape button tapped
        // again while the catalogue is open) is written, not recursed into a StackOverflowError.
        val win = main.mainFragment()!!.windowController
        val button = (win.glView.hud as app.hud.PhoneScreenController).children.filterIsInstance<app.hud.LandscapeButton>().single()
        waitFor { button.width > 0f }
        repeat(2) { yo.dev.tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button) }
    }
}
