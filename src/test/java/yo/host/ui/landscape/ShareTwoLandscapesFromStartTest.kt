/*
 * Checks that Share in the selection menu depends on how many "My landscapes" rows are selected.
 * It seeds two landscapes, landscape_1 and landscape_2, titled "My meadow" and "My field". It then
 * long-presses the first row and taps the second twice, reading Share's visibility after each
 * step. The expected [true, false, true] matches one, two, then one selected row.
 */
package yo.host.ui.landscape

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import organizeritems.LandscapeItemViewHolder
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.holdersIn
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.dev.selectionMenu
import yo.host.YoWindowApplication
import java.io.File

/** In "My landscapes" the selection menu offers Share while one landscape is selected, not while two are. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class ShareTwoLandscapesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun shareFollowsTheSelection() {
        listOf("My meadow", "My field").forEachIndexed { i, name ->
            val dir = File(RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_${i + 1}")
            File("stubs/server/data/landscape/101").copyRecursively(dir)
            File(dir, "landscape.ywlj").apply { writeText(readText().replace("Meadow", name)) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        // Returns the row's item view, or null while no bound holder shows that title.
        val row = { name: String -> holdersIn<LandscapeItemViewHolder>(organizer.requireView()).firstOrNull { it.itemView.findViewById<TextView>(R.id.title).text == name }?.itemView }
        assertTrue(idleUntil { row("My meadow") != null && row("My field") != null })
        assertTrue(row("My meadow")!!.performLongClick())
        assertTrue(idleUntil { selectionMenu(organizer) != null })
        // idleUntil with a condition that is never true idles for the full 500 ms, letting the
        // menu update before its visibility is read.
        val share = { idleUntil(500) { false }; selectionMenu(organizer)!!.findItem(R.id.item_share).isVisible }
        val shown = mutableListOf(share())
        // While a selection is active, a plain tap on the second row adds it to the selection, and
        // the next tap at 183 takes it out again.
        row("My field")!!.performClick()
        shown += share()
        row("My field")!!.performClick()
        shown += share()
        assertEquals(listOf(true, false, true), shown)
    }
}
