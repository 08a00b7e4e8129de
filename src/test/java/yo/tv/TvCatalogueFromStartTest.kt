package yo.tv

import android.app.AlertDialog
import android.content.DialogInterface
import app.location.LocationIdHolder
import app.organizer.OrganizerBrowseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/** On TV the landscape catalogue is the leanback organizer; a landscape picked there (its card's Select) shows on the TV. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television")
class TvCatalogueFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aLandscapePickedInTheTvCatalogueShowsOnTheTv() {
        // The device is a TV: its ui mode says so.
        val uiMode = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.UiModeManager::class.java)
        shadowOf(uiMode).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        YoModel.locationManager.ipLocation = LocationIdHolder().apply { locationId = "gn:2640729" }
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val root = activity.supportFragmentManager.fragments.single() as TvRootFragment
        assertTrue(idleUntil { root.isContentShown })
        val win = TvFragment.getWindowOf(root.tvFragment()!!)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { YoModel.locationManager.isHomeSet() })
        // The catalogue opens, lists and picks each time (the second time its thumbnails are in memory).
        for (round in 0..1) {
            val before = win.controller!!.landscapeController!!.nest.landscape

            // The landscape button's action: the window's catalogue, which on TV is the leanback organizer's activity.
            win.openLandscapeOrganizerDefault()
            val opened = shadowOf(activity).nextStartedActivityForResult
            assertEquals(TvLandscapeOrganizerActivity::class.java.name, opened.intent.component!!.className)
            val catalogue = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, opened.intent).setup().get()
            val browse = { catalogue.supportFragmentManager.fragments.single().childFragmentManager.fragments.filterIsInstance<OrganizerBrowseFragment>().singleOrNull() }
            assertTrue(idleUntil { (browse()?.adapter?.size() ?: 0) > 1 })
            assertTrue(idleUntil { cards(browse()!!.requireView()).size > 1 })
            // The second card of the first row is clicked, then the third (the D-pad's Center on it; the rows are not laid out here, so focus can't move).
            cards(browse()!!.requireView())[1 + round].performClick()
            assertTrue(idleUntil { shadowOf(catalogue).peekNextStartedActivityForResult() != null })
            val cardIntent = shadowOf(catalogue).nextStartedActivityForResult.intent
            val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent).setup().get()
            val picked = cardIntent.getStringExtra("landscapeId")!!
            card.findViewById<android.view.View>(R.id.button).performClick()
            shadowOf(catalogue).receiveResult(cardIntent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
            assertTrue(idleUntil { catalogue.isFinishing })
            shadowOf(activity).receiveResult(opened.intent, shadowOf(catalogue).resultCode, shadowOf(catalogue).resultIntent)

            assertTrue(idleUntil { YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId) == picked })
            assertTrue(idleUntil { win.controller!!.landscapeController!!.nest.landscape !== before })
            assertNotEquals(before.info?.id, picked)
        }
    }

    private fun cards(v: android.view.View): List<landscapeview.LandscapeCardView> =
        if (v is landscapeview.LandscapeCardView) listOf(v) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { cards(v.getChildAt(it)) } else emptyList()

}
