package app.forecast

import android.app.AlertDialog
import app.hud.TabletScreenController
import app.json.upload.JsonDownloadTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import server.ServerConfig
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** Toronto is set as home while the first download of the home's (Oxford's) weather is held back; Toronto shows its own weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class HomeMoveWeatherFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theNewHomeGetsItsOwnWeather() {
        // Held from the very start, so the first home's download is still pending when the home
        // changes.
        standIn.server.holdWeather("2640729", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        // Waits until the tablet HUD is mounted and the first home is resolved; only then does the
        // home panel exist.
        assertTrue(idleUntil { win.glView.hud is TabletScreenController && YoModel.locationManager.getHomeId() == "gn:2640729" })
        searchAndPick(activity, listOf("toro")) { _, _, _ -> }
        val panel = (win.glView.hud as TabletScreenController).getHomePanel()!!
        // The panel must show its first child and have a non-zero width before a tap aimed at it
        // can land.
        assertTrue(idleUntil { YoModel.locationManager.getResolvedLocationId() == "gn:1000013" && panel.children[0].isVisible && panel.width > 0 })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), panel)
        // The positive button of the confirmation dialog opened by the tap is what makes Toronto
        // the home.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { YoModel.locationManager.getHomeId() == "gn:1000013" })
        // Released only after the home moved, so the held answer for the old home can arrive late
        // and must not overwrite Toronto's weather.
        standIn.server.holdWeather("2640729", false)

        // What the stand-in answers for Toronto (pressure and wind keep for three hours).
        val own = JsonDownloadTask("https://api." + ServerConfig.getDomain() + "/weather?request=current&location=gn:1000013").also { it.start() }
        assertTrue(idleUntil { own.isFinished })
        // Both sides are formatted the same way, so one string comparison checks both fields.
        fun shown(weather: WeatherModel) = "${weather.pressure} hPa, wind ${weather.windSpeed} m/s"
        val toronto = shown(WeatherModel().also { it.readJson(own.jsonObject) })
        val weather = win.gameView.location().weather.current.weather
        // The wait's result is ignored on purpose. The assertion below then fails with both
        // strings in its message.
        idleUntil(15000) { shown(weather) == toronto }
        assertEquals(toronto, shown(weather))
    }
}
