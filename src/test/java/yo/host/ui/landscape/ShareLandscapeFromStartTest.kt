/*
 * Seeds one user landscape on disk and walks the catalogue from a fresh main activity through to
 * the share sheet. It copies a landscape folder into the app's landscapes directory and retitles
 * it in its manifest. A long press on that row opens the selection menu, where Share must be
 * visible. Tapping Share starts a chooser, which Robolectric records and the test then unwraps to
 * the send intent inside it.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

/** A long press on one of "My landscapes" offers Share in the selection menu, and Share opens the share sheet with the landscape's file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class ShareLandscapeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun shareOfASelectedUserLandscapeOpensTheShareSheet() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_1")
        // The source path is relative, so it resolves against the test run's working directory;
        // copyRecursively also brings along subfolders.
        File("stubs/server/data/landscape/101").copyRecursively(dir)
        // Replaces every "Meadow" in the manifest text, not only the name field, so the row can be
        // found at 120 by the title "My meadow".
        File(dir, "landscape.ywlj").apply { writeText(readText().replace("Meadow", "My meadow")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        // A lambda rather than a value, so each poll searches the currently bound holders afresh;
        // it gives null until the row is bound.
        val row = { holdersIn<LandscapeItemViewHolder>(organizer.requireView()).firstOrNull { it.itemView.findViewById<TextView>(R.id.title).text == "My meadow" } }
        assertTrue(idleUntil { row() != null })
        // performLongClick returns true only when a long-click listener consumed the press.
        assertTrue(row()!!.itemView.performLongClick())
        assertTrue(idleUntil { selectionMenu(organizer) != null })
        val menu = selectionMenu(organizer)!!
        assertTrue(menu.findItem(R.id.item_share).isVisible)
        menu.performIdentifierAction(R.id.item_share, 0)
        // peek leaves the recorded intent in place; nextStartedActivity on the following line
        // takes it off.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val sheet = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        val send = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The expected name is the folder name "landscape_1" plus ".ywl", not the title "My
        // meadow".
        assertEquals("landscape_1.ywl", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }
}
