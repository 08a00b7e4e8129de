package yo.host.ui.landscape

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.host.YoWindowApplication

/** A surprise picked in the catalogue's Surprises dialog plays in the home's village on the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SurpriseFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aPickedSurprisePlaysInTheVillage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val village = app.actor.village(win)
        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        // The grandpa's first action is random (a fetch game can run for minutes); from here on he picks
        // none of his own, so only the surprise can start a scene.
        idleUntil(60000) { grandpa.isIdling() }
        geometry.DebugFlags.suppressActions = true
        val before = grandpa.getActiveScript()

        val organizer = openCatalogue(activity)
        // The home's landscape is selected: the toolbar's Surprises action lists its surprises.
        assertTrue(organizer.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(2, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.list)
        val ids = village.info!!.manifest.surpriseMenuUi!!.children.map { it.id }
        val index = ids.indexOf(village.actionIds.first())
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        assertTrue(idleUntil { organizer.isHidden })
        assertTrue(idleUntil(5000) { grandpa.getActiveScript().let { it != null && it !== before && it !is script.DelayScript } })
    }
}
