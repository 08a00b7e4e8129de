/*
 * Checks that weather alerts follow the home when it moves. With alerts on and the app online, the
 * first home's cached forecast is rewritten to rain with a temperature fall, and both alerts must
 * post under that place's name. Notifications are then cleared. A searched place is opened from
 * the HUD's location button and set as home in its properties, its forecast is rewritten the same
 * way, and both alerts must post again under the new name.
 */
package yo.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.forecast.TaskFactory
import app.hud.LocationButton
import components.AppComponents
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.lib.mp.model.YoModel

/** The home moves from Oxford to Toronto; the new home's rain and leap post, in intervals of the same start as Oxford's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class HomeMoveNotificationFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theNewHomesRainAndLeapPost() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        // Returns null until a notification with that id is posted; otherwise it returns the
        // notification's title and text joined by ": ".
        fun posted(id: Int) = shadowOf(manager).getNotification(id)?.extras?.let {
            "${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        // The latest forecast (that of [place]) gets rain now and a fall from 5° to -11° in half a day.
        fun rainAndLeap(place: String) {
            // The wait makes the rewrite edit this place's forecast rather than the previous
            // home's.
            assertTrue(idleUntil { TaskFactory.cache.findLatest("forecast")?.locationId == place })
            // Every interval gets rain; the first four get 5° and the rest −11°, which is the fall
            // the second notification reports.
            putForecast { i, it -> it + ("precipitation" to JsonPrimitive("rain")) + ("temperature" to value(if (i < 4) 5.0 else -11.0)) }
        }
        AppComponents.preferences().putBoolean("notification_alerts", true) // the home's weather works download its forecast
        goOnline(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rainAndLeap("gn:2640729")
        // Notification 2 carries the rain alert and 3 the temperature alert, each titled with the
        // home's name.
        assertTrue(idleUntil { posted(2) == "Oxford: Rain now" && posted(3) == "Oxford: 5° → -11°" })
        // Cancelling empties both ids, so the later waits only pass on fresh posts for the new
        // home.
        manager.cancelAll()

        // Toronto is found and set as home in its properties.
        searchAndPick(main, listOf("toro")) { _, _, _ -> }
        val win = main.mainFragment()!!.windowController
        val button = find(win.glView.hud as DisplayObject)!!
        // The HUD's location button shows the picked place before it is tapped.
        assertTrue(idleUntil { button.getText() == "Toronto" })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(properties).clickMenuItem(R.id.action_set_home)
        // Setting the home in the properties makes the picked place's id the home id.
        assertTrue(idleUntil { YoModel.locationManager.getHomeId() == "gn:1000013" })
        rainAndLeap("gn:1000013")
        assertTrue(idleUntil { posted(2) == "Toronto: Rain now" && posted(3) == "Toronto: 5° → -11°" })
    }

    private fun find(o: DisplayObject): LocationButton? =
        o as? LocationButton ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
