/*
 * Starts the main screen on a phone layout and waits, under one shared 15-second deadline, for
 * current weather, a forecast and the home's alert report. It then checks how the HUD lays out
 * over the landscape and what its forecast texts read. It also taps the report, radar and alert
 * buttons and checks what each one opens. The `texts` helper collects visible TextField strings,
 * and `tap` sends a touch down and up at a display object's middle.
 */
package app.hud

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/** The HUD as the window mounts it over the home landscape, with the stand-in serving the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class PhoneHudFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theHudShowsTheLocationsWeatherOverTheLandscapeAndItsButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        // A single deadline covers both wait loops below, so together they take at most 15
        // seconds.
        val end = System.currentTimeMillis() + 15000
        // Each pass sleeps so downloads on other threads can progress. It then advances the main
        // looper by 50 ms, so both posted and delayed tasks run.
        while ((!weather.current.weather.have || !weather.forecast.forecast.hasData) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        val homeId = yo.lib.mp.model.YoModel.locationManager.resolveId("#home")
        while (text.markup.AlertListViewModel.loadReport(homeId) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        // A last 100 ms of idling lets the HUD apply the loaded data before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

        val hud = win.glView.hud as PhoneScreenController
        // The HUD must hold the very nest used by the landscape controller, not a copy.
        assertSame(win.controller!!.landscapeController!!.nest, hud.landscapeNest)
        // The nest spans the stage's full viewport width.
        assertEquals(hud.requireStage().viewportWidth, hud.landscapeNest.width)
        // The forecast panel leads with the temperature now, then a low and high for each day.
        val texts = texts(hud.getForecastController().getPanel())
        // Only the part before the first space is compared, so the label may carry more after the
        // temperature.
        assertEquals(units.UnitSystems.get().formatTemperature(weather.current.weather.temperature), texts[0].substringBefore(' '))
        // Every day row after the first must match, for example "Tue -2°/4°".
        assertTrue(texts.toString(), texts.size > 2 && texts.drop(1).all { Regex(".+ -?\\d+°/-?\\d+°").matches(it) })
        val forecast = hud.getForecastController().getPanel()
        val header = hud.header!!
        // The forecast panel starts no higher than the header's bottom edge.
        assertTrue(forecast.y >= header.y + header.height)

        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        tap(surface, hud.getReportWeatherButton())
        assertNotNull(ShadowDialog.getLatestDialog())
        tap(surface, hud.getRadarButton())
        assertEquals(yo.radar.RadarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The stand-in warns of frost or wind: the alert button shows, and opens the alerts.
        val alertButton = hud.children.filterIsInstance<AlertButton>().single()
        assertTrue(alertButton.isVisible)
        // The alert button's right edge lines up with the radar button's right edge.
        assertEquals(hud.getRadarButton().x + hud.getRadarButton().width, alertButton.x + alertButton.width)
        tap(surface, alertButton)
        val opened = shadowOf(activity).nextStartedActivity.component!!.className
        assertTrue(opened, opened.startsWith("yo.weather.ui.mp.WeatherAlert"))
    }

    /**
     * Depth-first: a TextField's own text comes before its visible children's texts. Hidden
     * subtrees are skipped, so the order and index checks see only what is shown.
     */
    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())

    /** A tap at the middle of the HUD's view, through the GL surface. */
    private fun tap(surface: View, target: DisplayObject) {
        // The centre point is converted to global coordinates, which are then used directly as
        // touch coordinates on the surface.
        val p = target.localToGlobal(floatArrayOf(target.width / 2, target.height / 2), FloatArray(2))
        val t = SystemClock.uptimeMillis()
        // The up event comes 50 ms after the down event, and both share the down time t, so they
        // form one gesture.
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            val e = MotionEvent.obtain(t, t + dt, action, p[0], p[1], 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            // Idling after each event lets the touch handling run before the next event or the
            // caller's checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
