/*
 * Opens the catalogue from the HUD, then checks that the first Back only hides it, with no exit
 * prompt and no finishing activity, while the second Back brings up the "Tap again to exit"
 * button.
 */
package yo.host.ui.landscape

import android.widget.Button
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.host.YoWindowApplication

/** One Back in the catalogue opened from the HUD closes it and leaves the main screen; the next Back asks "Tap again to exit". */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class BackFromCatalogueFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun backClosesTheCatalogueAndOnlyTheNextBackAsksToExit() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        assertTrue(idleUntil { activity.mainFragment()!!.isAppReady })
        // True only while a shown alert dialog holds the exit button.
        val exitPrompt = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.findViewById<Button>(R.id.tap_again_to_exit) != null }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { !organizer.isVisible })
        // The negative check waits 3 seconds, so a prompt that appears later than that is not
        // caught here.
        assertFalse(idleUntil(3000) { exitPrompt() })
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { exitPrompt() })
    }
}
