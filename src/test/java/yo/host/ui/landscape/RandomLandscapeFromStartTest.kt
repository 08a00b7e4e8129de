package yo.host.ui.landscape

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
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

/** The catalogue's Random item keeps "#random" for the location, and the window opens the landscape server's random landscape; the next launch opens the next one, and Random picked after it gets another. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class RandomLandscapeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theRandomItemOpensTheDownloadedRandomLandscape() {
        goOnline(RuntimeEnvironment.getApplication())
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = first.get()
        pickRandom(activity)

        val landscapes = YoModel.landscapeManager
        val random = landscapes.randomController
        val nest = activity.mainFragment()!!.windowController.controller.landscapeController.nest
        assertTrue(idleUntil(60000) { random.currentId != null && nest.landscape.infoOrNull?.id == random.currentId })
        assertTrue(random.currentId!!.startsWith("http://photos.skyview.example/l/"))
        assertEquals("#random", landscapes.findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
        // The first random landscape's files are downloaded once, by the window's load.
        idleUntil(1000) { false }
        assertEquals(1, standIn.server.requestsOf(random.currentId!!.substringAfterLast('/') + "/photo.jpg"))

        // Random picked again, its row showing the current random landscape's picture: the next random landscape is downloaded in the background; the next launch shows it, downloaded once.
        pickRandom(activity, pictureShown = true)
        assertTrue(idleUntil(60000) { random.nextId != null && standIn.server.requestsOf(random.nextId!!.substringAfterLast('/') + "/photo.jpg") == 1 })
        val next = random.nextId!!
        val manifest = next.substringAfterLast('/') + "/landscape.ywlj"
        val asked = standIn.server.requestsOf(manifest)
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = second.mainFragment()!!.windowController.controller
        assertTrue(idleUntil(60000) { window.landscapeController?.nest?.landscape?.infoOrNull?.id == next })
        idleUntil(1000) { false }
        assertEquals(next, random.currentId)
        assertEquals(asked + 1, standIn.server.requestsOf(manifest))

        // After the relaunch, Random picked gets the next random landscape downloaded, and picked again shows it.
        pickRandom(second)
        assertTrue(idleUntil(60000) { random.nextId.let { it != null && standIn.server.requestsOf(it.substringAfterLast('/') + "/photo.jpg") == 1 } })
        val third = random.nextId!!
        pickRandom(second)
        assertTrue(idleUntil(60000) { window.landscapeController?.nest?.landscape?.infoOrNull?.id == third })
    }

    private fun pickRandom(activity: MainActivity, pictureShown: Boolean = false) {
        val organizer = openCatalogue(activity)
        assertTrue(idleUntil { scrollListsToEnd(organizer.requireView()); holdersIn<RandomCategoryViewHolder>(organizer.requireView()).isNotEmpty() })
        if (pictureShown) assertTrue(idleUntil { holdersIn<RandomCategoryViewHolder>(organizer.requireView()).first().itemView.findViewById<ImageView>(yo.app.R.id.thumbnail).drawable is BitmapDrawable })
        holdersIn<RandomCategoryViewHolder>(organizer.requireView()).first().itemView.performClick()
    }
}
