/*
 * Drives the tablet HUD's home panel from a cold start. A search pick shows a place that is not
 * the home, and each tap on the panel opens a confirm dialog. The local answer helper taps the
 * panel, checks the dialog's title, clears the recorded dialogs and clicks one button. Because of
 * that reset, each call reads its own fresh dialog, so the No answer and then the Yes answer can
 * be checked in turn.
 */
package app.hud

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** On a tablet: the HUD's "Set as Home" for a searched place asks first; No keeps the home, Yes makes the place the home. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class SetAsHomeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun setAsHomeAsksBeforeTheShownPlaceBecomesTheHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val locations = YoModel.locationManager
        assertTrue(idleUntil { win.glView.hud is TabletScreenController && locations.getHomeId() != null })
        // The home id from before the search is kept to show that the No answer leaves it
        // unchanged.
        val home = locations.getHomeId()
        // The empty lambda ignores the callback's three arguments.
        searchAndPick(activity, listOf("reyk")) { _, _, _ -> }
        val panel = (win.glView.hud as TabletScreenController).getHomePanel()!!
        // The panel must be laid out, with a visible first child and a width above zero, before a
        // tap at its centre can hit it.
        assertTrue(idleUntil { locations.getResolvedLocationId() == "gn:1000010" && panel.children[0].isVisible && panel.width > 0 })
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()

        fun answer(button: Int) {
            tap(surface, panel)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
            assertEquals("Are you sure to set Reykjavik as home?", shadowOf(dialog).title.toString())
            // Resetting before the click stops getLatestAlertDialog from returning this same
            // dialog on the next answer.
            ShadowAlertDialog.reset()
            dialog.getButton(button).performClick()
            // The condition is never true, so this idles for the whole 1000 ms limit to let the
            // answer take effect; its result is ignored.
            idleUntil(1000) { false }
        }
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(home, locations.getHomeId())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("gn:1000010", locations.getHomeId())
        // After a fixed home is set, geolocation is expected to be off.
        assertFalse(locations.isGeoLocationEnabled())
    }
}
