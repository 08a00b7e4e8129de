/*
 * Starts the main activity, waits for the selected location's info, then taps the HUD's NowPanel
 * and checks that the current weather settings activity opens. Clicks in that screen's list are
 * checked against the same cached location info object, whose provider and station change in
 * place. The weather cache is then watched to see a record for the picked station arrive. Each
 * step waits on the one before: the panel is searched only once the HUD exists, and rows are
 * clicked only after the list is laid out.
 */
package yo.weather.ui.mp

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import app.forecast.TaskFactory
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import weather.NowPanel
import yo.activity.MainActivity
import yo.app.R
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The HUD's current weather panel opens its settings for the shown location; the provider or station picked there is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class CurrentWeatherSettingsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theNowPanelOpensTheCurrentWeatherSettingsAndThePickIsKept() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = YoModel.locationManager
        // The info arrives asynchronously; resolveId turns the selected id into the id the cache
        // stores it under.
        assertTrue(idleUntil { LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null })
        val info = LocationInfoCache.find(lm.resolveId(lm.selectedId))!!
        // No provider is picked at the start, so the later "metar" can only come from the click.
        assertNull(info.getProviderId("current"))

        val win = main.mainFragment()!!.windowController
        // The HUD can still be null; find walks its display tree for the first NowPanel.
        assertTrue(idleUntil { (win.glView.hud as DisplayObject?)?.let { find(it) } != null })
        val panel = find(win.glView.hud as DisplayObject)!!
        // The tap needs a panel that is shown and laid out; zero width or y 0 means it is not
        // placed yet.
        assertTrue(idleUntil { panel.isVisible && panel.parent!!.isVisible && panel.width > 0f && panel.y > 0f })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), panel)
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, started.component!!.className)

        // The rows: the current choice, then the providers (default, metar).
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        // Position 2 is metar, after the current choice (0) and the default (1).
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("metar", info.getProviderId("current"))

        // A station (the row after the stations' header): "Yes" keeps it, and its weather loads once.
        list.layout(0, 0, 1000, 3000)
        // Position 4 follows the stations' header at 3.
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The confirmed station is read back from the info to build the expected cache record.
        val station = info.getStationInfo()!!.id
        val key = TaskFactory.createRequest(info.getId(), "current").cacheKey
        // The wait ends only when the cached record is for that station and holds weather.
        assertTrue(idleUntil { TaskFactory.cache.find(key)?.stationId == station && TaskFactory.cache.find(key)!!.weather.have })
        val loaded = TaskFactory.cache.find(key)
        shadowOf(Looper.getMainLooper()).idle()
        // After idling again the same record instance is still cached, so no second load replaced
        // it.
        assertSame(loaded, TaskFactory.cache.find(key))
    }

    /**
     * Depth-first search through containers; returns null when no NowPanel is present.
     */
    private fun find(o: DisplayObject): NowPanel? =
        o as? NowPanel ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
