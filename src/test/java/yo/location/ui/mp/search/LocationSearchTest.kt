/*
 * Tests the location picker in two ways. One drives the real search screen: typed queries fill the
 * presenter's items, and a clicked row is returned as the activity's result and saved. The other
 * drives a LocationSearchPresenter directly over three saved ids, checking pin, move, swipe-delete
 * with undo, and that the home row cannot be swiped away. A local polling helper waits for
 * asynchronous search results.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.view.LocationSearchView

/** The search screen as the window opens it: typed queries go to the location server (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class LocationSearchTest {
    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Polls for up to 10 s, running queued main-looper work and sleeping 5 ms between checks; the
     * final assert fails the test if the condition still does not hold.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Test
    fun typedQueriesListTheServersPlacesAndTheClickedOneIsReturned() {
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.findContentFragment() as LocationSearchFragment
        val view = fragment.requireView().findViewById<LocationSearchView>(base.R.id.searchView)
        // The query field is the first child of the search view's first ViewGroup child.
        val editor = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<android.view.ViewGroup>()
            .first().getChildAt(0) as EditText
        // Formats each result as title and description joined by " / ".
        fun found() = fragment.presenter.itemsLive().value.map { it.title + " / " + it.description }

        editor.setText("par")
        // Typing "par" must list both matches, in the order checked on the next line.
        waitFor { found().size == 2 }
        assertEquals(listOf("Paris / France, Ile-de-France", "Paris / United States, Texas"), found())

        // The new text replaces the query, and the list must then hold only the one match.
        editor.setText("prag")
        waitFor { found() == listOf("Prague / Czech Republic, Prague") }

        val list = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<RecyclerView>().first()
        // Layout makes the RecyclerView bind its holders, so position 0 can be clicked.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picked id comes back under locationId, the picker finishes, and the place ends up
        // saved in the manager.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("gn:3067696", shadowOf(activity).resultIntent.getStringExtra("locationId"))
        assertTrue(activity.isFinishing)
        assertTrue(YoModel.locationManager.hasLocation("gn:3067696"))
    }

    @Test
    fun savedLocationsArePinnedFirstMovedAndDeletedWithUndoButNotTheHome() {
        val manager = YoModel.locationManager
        // With recents cleared, the list starts from the home plus the three added ids only.
        manager.recentIds.clear()
        manager.recents.clear()
        manager.addIds(listOf("gn:1000001", "gn:1000002", "gn:1000003"), false)
        val presenter = LocationSearchPresenter().apply {
            dragEnabled = true
            swipeEnabled = true
        }
        presenter.onViewReady()
        // Item 0 is the home, as the last assertions show, so ids lists only the saved places.
        fun ids() = presenter.itemsLive().value.drop(1).map { it.locationId }

        // List item 3 is the third saved place, gn:1000003; pinning moves it ahead of the others.
        presenter.pinItem(presenter.itemsLive().value[3])
        assertEquals(listOf("gn:1000003", "gn:1000001", "gn:1000002"), ids())
        // toListIndex turns the indexes into list positions, and the move swaps the last two saved
        // places.
        presenter.moveItem(presenter.toListIndex(2), presenter.toListIndex(3))
        assertEquals(listOf("gn:1000003", "gn:1000002", "gn:1000001"), ids())

        var deleted: Pair<Int, SearchLocationItem>? = null
        // The listener records the deleted item's index and the item itself, both of which
        // undoDelete needs to put it back.
        presenter.setUndoListener { index, item -> deleted = index to item }
        // List item 1 is gn:1000003; swiping removes it from both the list and the manager.
        presenter.swipeItem(1)
        assertEquals(listOf("gn:1000002", "gn:1000001"), ids())
        assertFalse(manager.hasLocation("gn:1000003"))
        // Undo restores it at its old index, and it stays pinned as a favorite.
        presenter.undoDelete(deleted!!.first, deleted!!.second)
        assertEquals(listOf("gn:1000003", "gn:1000002", "gn:1000001"), ids())
        assertTrue(manager.recents["gn:1000003"]!!.isFavorite)

        // Swiping the home changes nothing: it stays first, and all three saved places remain.
        presenter.swipeItem(0)
        assertTrue(presenter.itemsLive().value[0].isHome)
        assertEquals(3, ids().size)
    }
}
