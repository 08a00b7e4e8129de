/*
 * Starts the main screen under Robolectric and waits for the home location's alert report. It then
 * follows the app from the alert list to a single alert, checking each screen against that report.
 * The same `served` report feeds every later assertion: row count, first headline and the id
 * passed on. Robolectric does not start a launched activity by itself, so each one is read from
 * `nextStartedActivity`, built from that intent, and the main looper is idled after setup so
 * posted work runs before views are read.
 */
package yo.weather.ui.mp

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import text.markup.AlertListViewModel
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The alerts that the weather server sends with the home's current weather open as a list, and one of them on its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherAlertsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theHomeAlertsOpenAsAListAndTheTappedOneAlone() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's main looper does not run posted tasks on its own, so this drains what
        // activity setup queued.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.mainFragment()!!
        val weather = fragment.windowController.gameView.location().weather
        val homeId = YoModel.locationManager.resolveId("#home")
        // Polls for at most 15000 ms. Each pass sleeps 20 ms and then idles the looper so
        // main-thread callbacks can deliver the report. On timeout, `loadReport` stays null and
        // the `!!` on the served report throws.
        val end = System.currentTimeMillis() + 15000
        while (AlertListViewModel.loadReport(homeId) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(weather.current.weather.have)
        // The stand-in warns of frost or wind in its own forecast of the next three days.
        val served = AlertListViewModel.loadReport(homeId)!!
        // A non-empty list guarantees that adapter position 0 exists for the row lookups below.
        assertTrue(served.items.isNotEmpty())

        fragment.openWeatherAlertList("#home")
        // `nextStartedActivity` takes and clears the intent the fragment recorded. It must name
        // the list screen before that screen is built from it.
        val listIntent = shadowOf(main).nextStartedActivity
        assertEquals(WeatherAlertListActivity::class.java.name, listIntent.component!!.className)
        val list = Robolectric.buildActivity(WeatherAlertListActivity::class.java, listIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The home's name, read once the list opens, shows over it.
        val areaName = list.findViewById<TextView>(R.id.area_name)
        assertEquals(android.view.View.VISIBLE, areaName.visibility)
        assertEquals(app.location.LocationInfoCache.get(homeId)!!.getName(), areaName.text.toString())
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Without measure and layout the RecyclerView binds no rows, and
        // `findViewHolderForAdapterPosition` returns null. A 2000-pixel height leaves room for row
        // 0.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 480, 2000)
        assertEquals(served.items.size, recycler.adapter!!.itemCount)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(texts(row).contains(served.items[0].headline))

        row.performClick()
        val alertIntent = shadowOf(list).nextStartedActivity
        // The tapped row passes its alert's id on as the `alertId` extra.
        assertEquals(served.items[0].id, alertIntent.getStringExtra("alertId"))
        val alert = Robolectric.buildActivity(WeatherAlertActivity::class.java, alertIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(served.items[0].headline, alert.findViewById<TextView>(R.id.headline).text.toString())
    }

    /**
     * Collects texts depth-first in child order; views that are neither TextViews nor groups add
     * nothing. For example, a row holding a TextView and a group with another TextView yields both
     * texts, outer one first.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
