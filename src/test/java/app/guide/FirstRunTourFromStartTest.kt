package app.guide

import org.junit.Rule
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.tutorial.SwipeTutorialGuide
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.core.options.AppPreferences
import yo.host.YoWindowApplication
import java.time.Duration

/** The first-run tour as the window starts it: the time swipe comes first, a swipe finishes it and the tour moves on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class FirstRunTourFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    private fun idle(ms: Long) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun theTimeSwipeGuideComesFirstAndASwipeFinishesItForGood() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = controller.get().mainFragment()!!.windowController
        val end = System.currentTimeMillis() + 15000
        while (win.geoBridge?.currentGuide == null && System.currentTimeMillis() < end) idle(50)
        val guide = win.geoBridge.currentGuide
        assertTrue("$guide", guide is SwipeTutorialGuide)
        // Five idle seconds launch it; a swipe across the landscape finishes it.
        for (i in 0 until 60) idle(100)
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val t = SystemClock.uptimeMillis()
        val y = surface.height / 2f
        val steps = listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 300f)
        for ((i, s) in steps.withIndex()) {
            val e = MotionEvent.obtain(t, t + i * 30L, s.first, s.second, y, 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            idle(30)
        }
        assertTrue(idleUntil { AppPreferences.isTimeSwipeLearned() })
        assertFalse(win.geoBridge.currentGuide is SwipeTutorialGuide)
    }
}
