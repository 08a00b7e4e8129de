package app.guide

import android.os.SystemClock
import android.view.MotionEvent
import app.config.AppConfig
import app.platform.DeviceInfo
import app.tutorial.LandscapeDiscoveryGuide
import app.tutorial.RadarButtonGuide
import app.tutorial.SwipeTutorialGuide
import app.tutorial.TimedLaunchGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.ui.Tooltip
import yo.activity.MainActivity
import yo.core.options.AppPreferences
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * From the start: after consent the time swipe guide comes first, a swipe finishes it, the code's next pick
 * (the radar button tooltip, as the served forecast has rain) becomes current and a tap on its bubble closes it;
 * on the next start neither comes back and the discovery guide is the code's pick.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class FirstRunTourFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theTourRunsAfterConsentOneGuideAtATimeAndDoneGuidesStayDone() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        var win = first.get().mainFragment()!!.windowController
        assertTrue(idleUntil { (win.geoBridge?.currentGuide as? TimedLaunchGuide)?.isLaunched == true })
        // A store phone build with the consent controller: the tour went through its consent task.
        assertTrue(AppConfig.isStoreBuild() && DeviceInfo.isPhone())
        assertNotNull(YoModel.ad.consentController)
        val swipe = win.geoBridge.currentGuide
        assertTrue("$swipe", swipe is SwipeTutorialGuide)
        // The launch's first pick read the last version code (none: a fresh install); this version is recorded.
        assertEquals(yo.core.options.AppVersion.getVersionCode(), AppPreferences.lastVersionCode)

        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val t = SystemClock.uptimeMillis()
        val y = surface.height / 2f
        for ((i, s) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 300f).withIndex()) {
            val e = MotionEvent.obtain(t, t + i * 30L, s.first, s.second, y, 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            idleUntil(30) { false }
        }
        assertTrue(idleUntil { AppPreferences.isTimeSwipeLearned() && win.geoBridge.currentGuide is RadarButtonGuide })

        // The radar tooltip shows; a tap on its bubble closes it and marks it seen; nothing follows it.
        val hud = win.hudController.hud
        assertTrue(idleUntil { hud.children.any { it is Tooltip && it.state == 1 } })
        assertTrue(win.geoBridge.currentGuide is RadarButtonGuide)
        tap(surface, hud.children.first { it is Tooltip && it.state == 1 })
        assertTrue(idleUntil { AppPreferences.isButtonSeen("radarButton") })
        assertNull(win.geoBridge.currentGuide)

        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        win = second.get().mainFragment()!!.windowController
        // The next start: neither the time swipe nor the radar tooltip comes back; the code picks the discovery guide.
        assertTrue(idleUntil { win.geoBridge?.currentGuide != null })
        val next = win.geoBridge.currentGuide
        assertTrue("$next", next is LandscapeDiscoveryGuide)
    }
}
