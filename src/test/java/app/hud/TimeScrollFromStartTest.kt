/*
 * Starts MainActivity on a phone, waits for current weather, then drags a finger across the HUD
 * through the GL surface. It checks that the moment leaves live time, moves more than two hours
 * ahead, and changes the time bar's visible text. The live button sits past the right edge while
 * the moment is live and inside the viewport after the drag. A tap on it restores live time and
 * changes the text again. The idle helper pairs a short real sleep with advancing the main looper.
 * The touch helpers idle after each event, so the handlers run in order.
 */
package app.hud

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import java.time.Duration

/** A drag across the landscape moves its moment and the time line's time; LIVE brings it back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class TimeScrollFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aDragAcrossTheLandscapeMovesTheMomentAndLiveReturnsToNow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        val end = System.currentTimeMillis() + 15000
        // Waits up to 15 s of real time for current weather, idling 50 ms of looper time each
        // round.
        while (!weather.current.weather.have && System.currentTimeMillis() < end) idle(50)
        idle(100)

        val hud = win.glView.hud as PhoneScreenController
        val moment = hud.landscapeNest.context.momentController.moment
        val live = find(hud, "yo-live-button")!!
        val width = hud.requireStage().viewportWidth
        assertTrue(moment.isLive())
        // While the moment is live, the button's left edge in global coordinates is at or past the
        // viewport width, which puts it off the right side.
        assertTrue(live.localToGlobal(floatArrayOf(0f, 0f), FloatArray(2))[0] >= width)
        // The time bar's visible texts from before the drag, kept for comparison afterwards.
        val shown = texts(hud.getTimeBar())

        // A finger dragged over half the screen's width moves the time on by 2.5 hours, then the scroll runs on.
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val y = hud.height * 0.6f
        // The drag runs from 20% to 70% of the viewport width, a span of half the width, at 60% of
        // the HUD's height.
        drag(surface, width * 0.2f, width * 0.7f, y)
        // 600 ms of looper time lets the scroll that continues after release run on.
        idle(600)
        assertFalse(moment.isLive())
        val ahead = moment.getTimeMs() - System.currentTimeMillis()
        // The lead is measured against wall-clock now, and must exceed 2 h, which is 7,200,000 ms.
        assertTrue("$ahead", ahead > 2 * 3600000L)
        val dragged = texts(hud.getTimeBar())
        assertNotEquals(shown, dragged)
        // After the drag, the button's left edge has moved inside the viewport.
        assertTrue(live.localToGlobal(floatArrayOf(0f, 0f), FloatArray(2))[0] < width)

        tap(surface, live)
        idle(600)
        assertTrue(moment.isLive())
        // The text after returning to live must differ from the text after the drag.
        assertNotEquals(dragged, texts(hud.getTimeBar()))
    }

    /**
     * Sleeps 20 ms of real time for work off the main thread, then moves the main looper on by ms
     * and runs whatever falls due.
     */
    private fun idle(ms: Long) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())

    /** A one-finger drag from fromX to toX, through the GL surface. */
    private fun drag(surface: View, fromX: Float, toX: Float, y: Float) {
        // All events of the gesture share one down time, so they form a single gesture stream.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) {
            // A single finger pointer with id 0 is used for every event of the drag.
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y })
            // The event time is the down time plus dt. That is 0 for the down, 16, 32, 48, 64 and
            // 80 ms for the five moves, and 100 ms for the up.
            val e = MotionEvent.obtain(t, t + dt, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            surface.dispatchTouchEvent(e)
            // recycle hands the event back to MotionEvent's pool once it has been dispatched.
            e.recycle()
            // Idling after each event lets the view's handlers run before the next event arrives.
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, fromX, 0)
        // The moves come in five equal steps. For a drag from 100 to 600, they land at 200, 300,
        // 400, 500 and 600, so the last move already reaches toX.
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, i * 16L)
        send(MotionEvent.ACTION_UP, toX, 100)
    }

    /** A tap at the middle of the HUD's view, through the GL surface. */
    private fun tap(surface: View, target: DisplayObject) {
        // The target's centre in global coordinates is used directly as the touch point on the
        // surface.
        val p = target.localToGlobal(floatArrayOf(target.width / 2, target.height / 2), FloatArray(2))
        val t = SystemClock.uptimeMillis()
        // A down at 0 ms and an up at 50 ms, both at the same point.
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            val e = MotionEvent.obtain(t, t + dt, action, p[0], p[1], 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
