package app.street

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import app.landscape.download.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/** The ocean, picked by the location's landscape setting, opens in the window from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LandscapeKindsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theOceanOpensWithItsWaterLayer() {
        val ocean = openFromStart("com.yowindow.ocean") as ocean.scene.OceanLandscape
        assertEquals("com.yowindow.ocean", ocean.info!!.id)
        // The water was handed to the landscape's loader through its camera, and lies behind the rest.
        assertSame(ocean, ocean.waterLayer.landscape)
        assertSame(ocean.waterLayer, ocean.view.container.children[0])
    }
}

/** Sets the landscape of the selected location once the host has loaded, starts the app and waits for the landscape. */
internal fun openFromStart(landscapeId: String): Landscape {
    oc.AppHost.loadHost(null)
    val hostEnd = System.currentTimeMillis() + 60000
    while (!oc.AppHost.isLoadTaskFinished && System.currentTimeMillis() < hostEnd) idle()
    val lm = yo.lib.mp.model.YoModel.locationManager
    app.location.LocationInfoCache.getOrThrow(lm.resolveId(lm.selectedId)!!).setLandscapeId(landscapeId)
    startedActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val win = startedActivity!!.mainFragment()!!.windowController
    var landscape: Landscape? = null
    val end = System.currentTimeMillis() + 60000
    while (System.currentTimeMillis() < end) {
        landscape = win.controller?.landscapeController?.nest?.landscape
        // On stage, and its content loaded (or failed): under load the stage comes first.
        if (landscape?.stage != null && landscape.contentTask?.isFinished != false) break
        idle()
    }
    return checkNotNull(landscape?.takeIf { it.stage != null }) { "no landscape opened" }
}

private fun idle() {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
}

/** The activity that [openFromStart] started last. */
internal var startedActivity: MainActivity? = null
