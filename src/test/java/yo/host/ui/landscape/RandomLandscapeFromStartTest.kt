package yo.host.ui.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import organizeritems.RandomCategoryViewHolder
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.goOnline
import yo.dev.holdersIn
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.dev.scrollListsToEnd
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** J27: the catalogue's Random item keeps "#random" for the location, and the window opens the landscape server's random landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class RandomLandscapeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theRandomItemOpensTheDownloadedRandomLandscape() {
        goOnline(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        assertTrue(idleUntil { scrollListsToEnd(organizer.requireView()); holdersIn<RandomCategoryViewHolder>(organizer.requireView()).isNotEmpty() })
        holdersIn<RandomCategoryViewHolder>(organizer.requireView()).first().itemView.performClick()

        val landscapes = YoModel.landscapeManager
        val nest = activity.mainFragment()!!.windowController.controller.landscapeController.nest
        assertTrue(idleUntil(60000) { landscapes.randomController.currentId != null && nest.landscape.infoOrNull?.id == landscapes.randomController.currentId })
        assertTrue(landscapes.randomController.currentId!!.startsWith("http://photos.skyview.example/l/"))
        assertEquals("#random", landscapes.findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
    }
}
