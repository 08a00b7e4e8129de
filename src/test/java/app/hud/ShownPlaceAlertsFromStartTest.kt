/*
 * Starts MainActivity on a phone and picks a searched place. It then waits until that place's
 * alert report has loaded and the HUD's alert button is laid out, and taps the button. The started
 * intent is replayed into a fresh activity of the class the intent names. The area name shown
 * there must be the searched place's, which tells it apart from the home's alerts.
 */
package app.hud

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import text.markup.AlertListViewModel
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication

/** With a searched place shown: the alert button opens that place's alerts, not the home's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class ShownPlaceAlertsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theAlertButtonOpensTheShownPlacesAlerts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        assertTrue(idleUntil { win.glView.hud is PhoneScreenController })
        searchAndPick(activity, listOf("novos")) { _, _, _ -> }
        val hud = win.glView.hud as PhoneScreenController
        // single() fails the test if the HUD holds no AlertButton, or more than one.
        val button = hud.children.filterIsInstance<AlertButton>().single()
        // The stand-in warns Novosibirsk of frost or wind.
        assertTrue(idleUntil { AlertListViewModel.loadReport("gn:1000016") != null && button.isVisible && button.width > 0 })
        val report = AlertListViewModel.loadReport("gn:1000016")!!

        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val intent = shadowOf(activity).nextStartedActivity
        // The alertId extra is checked only when the report has exactly one item; with several
        // items, which one is sent is left unchecked.
        if (report.items.size == 1) assertEquals(report.items[0].id, intent.getStringExtra("alertId"))
        // The target class is resolved from the intent's component name and built with that same
        // intent, so the new screen sees the extras the tap sent.
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
        // The area name may be filled in after setup, so this waits until it is non-empty before
        // comparing.
        assertTrue(idleUntil { !screen.findViewById<TextView>(R.id.area_name)?.text.isNullOrEmpty() })
        assertEquals("Novosibirsk", screen.findViewById<TextView>(R.id.area_name).text.toString())
    }
}
