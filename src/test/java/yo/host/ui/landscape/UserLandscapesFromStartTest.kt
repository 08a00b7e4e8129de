/*
 * Checks that a landscape left in the old storage is moved at startup and then listed and opened.
 * It sets the preferences of an updated install whose earlier prompts were already handled, grants
 * storage read access, and packs a retitled landscape folder as one zip file in the old storage.
 * On the first launch it waits for the migration AlertDialog and presses its positive button, then
 * destroys that activity. A second launch must list "My meadow" in the catalogue, and clicking the
 * row must load a FenneRen landscape carrying that manifest name.
 */
package yo.host.ui.landscape

import android.Manifest
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.importer.LegacyStorage
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import organizeritems.LandscapeItemViewHolder
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppPreferences
import yo.dev.StandInServerRule
import yo.dev.holdersIn
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.host.YoWindowApplication
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A landscape file that older versions kept in the old storage, moved by the migration prompt's OK, is listed
 * after a restart in the catalogue's "My landscapes" by its name, and opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class UserLandscapesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun myLandscapesListsTheMovedLandscapeByName() {
        val app = RuntimeEnvironment.getApplication()
        // An updated install whose earlier guides were seen; the old storage, readable, holds "My meadow" packed in one file.
        AppPreferences.setTimeSwipeLearned(true)
        AppPreferences.setHudGuideSeen(true)
        AppPreferences.setInspectorGuideSeen(true)
        AppPreferences.setLastVersionCode(2000)
        AppPreferences.setButtonSeen("radarButton")
        yo.core.options.UiSchemeController.markShown("locationPermission")
        // These two values are written straight into the shared preferences by key; the reminder
        // timestamp is set to the current time.
        components.AppComponents.preferences().putBoolean("discovery_done", true)
        components.AppComponents.preferences().putLong("swipe_reminder_timestamp", System.currentTimeMillis())
        // Without this grant the old storage could not be read, so there would be nothing to
        // migrate.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Creates storage path 1's directory if it is missing; the file name ends in .ywl.
        val old = File(LegacyStorage(app).getPath(1)).apply { mkdirs() }.resolve("Meadow.ywl")
        // use closes the zip stream, which writes the archive's central directory; without
        // closing, the file would not be a complete zip.
        ZipOutputStream(old.outputStream()).use { zip ->
            File("stubs/server/data/landscape/101").listFiles()!!.forEach {
                // Each file in the folder becomes an entry at the archive root; listFiles only
                // looks one level deep.
                zip.putNextEntry(ZipEntry(it.name))
                // Only the manifest is rewritten, in Kotlin's default UTF-8 for both readText and
                // toByteArray; all other files are copied byte for byte.
                zip.write(if (it.name == "landscape.ywlj") it.readText().replace("Meadow", "My meadow").toByteArray() else it.readBytes())
            }
        }
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The safe cast yields null for a missing dialog or one of another type, so polling
        // continues until the AlertDialog shows.
        assertTrue(idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The first activity is torn down so that the listing is checked on a second, separate
        // launch.
        first.pause().stop().destroy()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        val row = { holdersIn<LandscapeItemViewHolder>(organizer.requireView()).firstOrNull { it.itemView.findViewById<TextView>(R.id.title).text == "My meadow" } }
        assertTrue(idleUntil { row() != null })
        row()!!.itemView.performClick()
        val nest = activity.mainFragment()!!.windowController.controller.landscapeController.nest
        // nest.landscape changes once loading ends, so both its type and its manifest name are
        // polled.
        assertTrue(idleUntil { nest.landscape is fenneren.FenneRen && nest.landscape.infoOrNull?.manifest?.name == "My meadow" })
    }
}
