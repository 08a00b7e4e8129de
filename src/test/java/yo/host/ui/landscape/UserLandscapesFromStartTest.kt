package yo.host.ui.landscape

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import organizer.LandscapeCategoriesViewModel
import organizeritems.LandscapeItemViewHolder
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.holdersIn
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.host.YoWindowApplication
import java.io.File

/** J25: a landscape made before this start, kept in the user's storage, is listed in the catalogue's "My landscapes" and opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class UserLandscapesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun myLandscapesListsTheLandscapesInTheUsersStorage() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_1")
        File("stubs/server/data/landscape/101").copyRecursively(dir)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        val model = ViewModelProvider(organizer, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
        val mine = model.categories.value!!.single { it.id == "author" }
        assertEquals(listOf("file://" + dir.path), mine.items.map { it.landscapeId })
        val rowShown = { holdersIn<LandscapeItemViewHolder>(organizer.requireView()).any { it.itemView.findViewById<TextView>(R.id.title).text.isEmpty() } }
        assertTrue(idleUntil(done = rowShown))
        holdersIn<LandscapeItemViewHolder>(organizer.requireView()).single { it.itemView.findViewById<TextView>(R.id.title).text.isEmpty() }.itemView.performClick()
        val nest = activity.mainFragment()!!.windowController.controller.landscapeController.nest
        assertTrue(idleUntil { nest.landscape is fenneren.FenneRen && nest.landscape.infoOrNull?.id == "file://" + dir.path })
    }
}
