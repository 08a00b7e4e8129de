/*
 * Walks the phone layout: a place is searched and picked, then the header's location button opens
 * the picker. That place's row menu opens its properties, where the place is renamed and given a
 * landscape. Results travel back by hand in launch order: properties to picker, then picker to
 * main activity. Each result is taken from the closing activity's shadow after a back press. The
 * list must show the new title at the same row, and the main screen's header and landscape must
 * show the changes.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import res.R
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * On a phone: the location list's row menu opens a saved place's properties; its rename
 * comes back to the list, and the rename and the landscape picked there show on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LocationListPropertiesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theListOpensAPlacesPropertiesAndTheirChangesShow() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = YoModel.locationManager
        assertTrue(idleUntil { LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null })
        searchAndPick(main, listOf("reykj")) { _, _, _ -> }
        val id = lm.resolveId(lm.selectedId)
        assertTrue(idleUntil { LocationInfoCache.find(id)?.getName() == "Reykjavik" })

        // The header's location button opens the list; the place's row menu has "Properties".
        val win = main.mainFragment()!!.windowController
        val header = win.glView.hud.header as app.header.Header
        // On a phone, the header's location button starts the picker for a result.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), header.getLocationButton())
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        val pickerStart = shadowOf(main).nextStartedActivityForResult
        // The picker is built from the started intent, so it runs as the main activity launched
        // it.
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, pickerStart.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = picker.findContentFragment() as LocationSearchFragment
        // The RecyclerView may sit anywhere under the search view, so the whole subtree is
        // searched.
        val list = all(fragment.requireView().findViewById<LocationSearchView>(base.R.id.searchView)).filterIsInstance<RecyclerView>().first()
        // RecyclerView creates view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        // The presenter's index of the picked place is used directly as the adapter position.
        val row = fragment.presenter.itemsLive().value.indexOfFirst { it.locationId == id }
        // The first Button in the row's view tree opens the row's menu.
        all(list.findViewHolderForAdapterPosition(row)!!.itemView).filterIsInstance<Button>().first().performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // single throws unless exactly one menu item is titled "Properties".
        val entry = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "Properties" }
        // The item listener is called through the shadow, as a tap on the item would call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(entry)

        // The properties: rename, and a landscape for the place.
        val started = shadowOf(picker).nextStartedActivityForResult
        // The properties are started for a result by the picker, with the place id as their extra.
        assertEquals(id, started.intent.getStringExtra("extra_location_id"))
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(properties).clickMenuItem(R.id.action_rename)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        all(rename.window!!.decorView).filterIsInstance<EditText>().first().setText("Smoky bay")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = properties.findContentFragment()!!.requireView()
        view.findViewById<android.view.View>(R.id.landscape_row).performClick()
        val pick = shadowOf(properties).nextStartedActivityForResult
        // The landscape picker is not run; its reply is handed in directly.
        shadowOf(properties).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", "com.yowindow.ocean"))
        // The back press sets the properties' result code and intent, which are passed on
        // unchanged below.
        @Suppress("DEPRECATION") properties.onBackPressed()

        // The list reads the result and shows the new name.
        shadowOf(picker).receiveResult(started.intent, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // The same row index now carries the new title.
        assertEquals("Smoky bay", fragment.presenter.itemsLive().value[row].title)

        // Back on the main screen: the header names the place and its new landscape shows.
        @Suppress("DEPRECATION") picker.onBackPressed()
        // The picker's back press set its result, which now goes to the main activity as the reply
        // to the picker start.
        shadowOf(main).receiveResult(pickerStart.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(idleUntil { win.glView.hud.landscapeNest.landscape.getInfoOrNull()?.getId() == "com.yowindow.ocean" })
        // texts collects every text field under the header, so the name may appear in any of them.
        assertTrue("Smoky bay" in texts(header))
    }

    /**
     * Lists the view and all its descendants in pre-order.
     */
    private fun all(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Collects the text of every TextField at or below the object, in pre-order.
     */
    private fun texts(o: DisplayObject): List<String> = (if (o is text.TextField) listOf(o.text) else emptyList()) +
        ((o as? Container)?.children?.flatMap { texts(it) } ?: emptyList())
}
