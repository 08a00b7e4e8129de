/*
 * Drives the app from its main activity to the location properties screen and then through
 * Android's permission flow behind the current-location switch. The HUD's location button is
 * tapped, and the properties activity is built from the intent that tap started. Each switch click
 * is answered by granting or denying in the shadow application and feeding the permission result
 * back. A denial must leave location following off and the home unchanged. A grant must register a
 * network listener, and each simulated fix must move the home to the matching place, with its name
 * and cached weather shown by the window's location controller.
 */
package yo.location.ui.mp.properties

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.forecast.TaskFactory
import app.hud.LocationButton
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.ui.view.YoSwitch

/**
 * From the start: the home's "Use current location" asks Android for the permission; denied,
 * the home stays and the switch is off; granted, the home follows each fix of Android's location
 * manager (Play services' location is not here), with the place's name and weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class CurrentLocationFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun deniedTheHomeStaysGrantedItFollowsEachPlace() {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = YoModel.locationManager
        // The selected place's info appears in the cache once startup has settled, and only then
        // is the home id recorded.
        assertTrue(idleUntil { LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null })
        val home = lm.getHomeId()
        val win = main.mainFragment()!!.windowController
        // The HUD may not exist yet, so each call searches again and yields null until a
        // LocationButton is there.
        fun button() = (win.glView.hud as DisplayObject?)?.let { find(it) }
        // The button must be visible, inside a visible parent and laid out with a width before it
        // is tapped.
        assertTrue(idleUntil { button()?.let { it.isVisible && it.parent!!.isVisible && it.width > 0f } == true })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button()!!)
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        // The properties activity is built from the intent the main activity started, as Android
        // would launch it.
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val switch = activity.findViewById<YoSwitch>(R.id.current_location_switch)
        assertFalse(switch.isChecked)

        // Android's permission screen answers through the activity's result.
        fun answer(granted: Boolean) {
            switch.performClick()
            // Requesting permissions starts the platform's request activity for a result; its
            // intent lists the asked permissions under the extra read on the next line.
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            val permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            assertTrue(permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            // The shadow application's permission state is set to match the answer before the
            // reply arrives, so a later permission check sees the same outcome.
            if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The reply carries the asked names and one result per name, all granted or all
            // denied.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
            // Idling the main looper runs the activity's handling of the reply before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(false)
        assertFalse(switch.isChecked)
        assertFalse(lm.isEnabled())
        assertEquals(home, lm.getHomeId())

        answer(true)
        assertTrue(switch.isChecked)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Fixes are simulated only after the app has registered for network-provider updates;
        // before that, a simulated location would reach no listener.
        assertTrue(idleUntil { locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() })
        val controller = win.gameView.location()
        // Each triple holds a place id, a latitude and a longitude, and the index picks the
        // expected name.
        for ((i, place) in listOf(Triple("gn:1000003", 52.52, 13.405), Triple("gn:1000010", 64.147, -21.942)).withIndex()) {
            locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = place.second
                longitude = place.third
                accuracy = 20f
                time = System.currentTimeMillis()
                // Elapsed realtime is 600 s for the first fix and 1200 s for the second, so each
                // fix is later than the one before it.
                elapsedRealtimeNanos = (i + 1) * 600_000_000_000L
            })
            val name = listOf("Berlin", "Reykjavik")[i]
            // The cache key of the place's current-weather request, used to find its downloaded
            // record.
            val key = TaskFactory.createRequest(place.first, "current").cacheKey
            // The name serves as the failure message; all four conditions must hold at once: the
            // home id, the shown name, cached weather present, and the controller's temperature
            // equal to the cached one.
            assertTrue(name, idleUntil(30000) {
                lm.getHomeId() == place.first && controller.getCurrentInfo()?.getName() == name &&
                    TaskFactory.cache.find(key)?.weather?.have == true &&
                    controller.weather.current.weather.temperature == TaskFactory.cache.find(key)!!.weather.temperature
            })
        }
    }

    /**
     * Searches depth-first and returns the object itself if it is a LocationButton, otherwise the
     * first match among a container's children in order, otherwise null.
     */
    private fun find(o: DisplayObject): LocationButton? =
        o as? LocationButton ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
