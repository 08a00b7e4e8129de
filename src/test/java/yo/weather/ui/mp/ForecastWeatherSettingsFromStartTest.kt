/*
 * Starts the main activity, taps the HUD's LocationButton to open the location's properties, and
 * clicks the forecast row there. The settings intent must carry the properties' location id. A
 * provider row is clicked and confirmed in a dialog. The test then checks that the choice is
 * written to the same cached location info, and that the settings screen closes.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.hud.LocationButton
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.app.R
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity

/** The location's properties list its weather sources; the forecast's row opens its settings, whose pick is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class ForecastWeatherSettingsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theForecastRowOfTheLocationsPropertiesOpensItsSettingsAndThePickIsKept() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = YoModel.locationManager
        assertTrue(idleUntil { LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null })
        // Resolved once, so the same id is compared with the settings intent's extra.
        val id = lm.resolveId(lm.selectedId)
        val info = LocationInfoCache.find(id)!!
        // Null here shows the forecast provider starts as the server default.
        assertNull(info.getProviderId("forecast"))

        val win = main.mainFragment()!!.windowController
        // The button is searched right away, and the wait below lets it get attached and sized
        // before the tap.
        val button = find(win.glView.hud as DisplayObject)!!
        assertTrue(idleUntil { button.stage != null && button.width > 0f })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        // nextStartedActivity consumes the intent, so it is read once.
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The weather rows: current weather, then the forecast.
        properties.findViewById<ListView>(R.id.property_list).performItemClick(null, 1, 1L)
        // The properties screen starts the settings for a result.
        val started = shadowOf(properties).nextStartedActivityForResult.intent
        assertEquals(ForecastWeatherSettingsActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getStringExtra("locationId"))

        // The rows: the server's default (chosen now), then the providers; a pick is confirmed.
        val settings = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = settings.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        // Row 1 is the first provider after the default. The choice applies only after the
        // dialog's positive button.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The pick lands on the info object read at the start; settings finish after the
        // confirmation.
        assertEquals("yrno", info.getProviderId("forecast"))
        assertTrue(settings.isFinishing)
    }

    /**
     * Returns the first LocationButton in depth-first order, or null if none.
     */
    private fun find(o: DisplayObject): LocationButton? =
        o as? LocationButton ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
