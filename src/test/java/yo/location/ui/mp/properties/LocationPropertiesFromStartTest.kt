/*
 * Walks the tablet window from start to finish: it picks a place other than the home and opens
 * that place's properties from the HUD's location button. It then renames the place, gives it a
 * landscape and a season, and sets it as home. Dialogs are taken as the latest shown dialog, and
 * the landscape picker's reply is handed in directly. The changes are read back from the location
 * cache and manager. The properties' result intent is then passed to the main activity, whose HUD
 * must show the new name and landscape. Small tree helpers find views, named display objects and
 * texts.
 */
package yo.location.ui.mp.properties

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.hud.LocationButton
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import res.R
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The tablet HUD's location button opens the shown location's properties; it is renamed,
 * given a landscape and a season, and set as the home, and each change is kept; the landscape shows
 * once the properties close.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class LocationPropertiesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theLocationButtonOpensThePropertiesAndEachChangeIsKept() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = YoModel.locationManager
        // The selected place's info appears in the cache once startup has settled.
        assertTrue(idleUntil { LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null })
        searchAndPick(main, listOf("innsb")) { _, _, _ -> }
        val id = lm.resolveId(lm.selectedId)
        assertTrue(idleUntil { LocationInfoCache.find(id) != null })
        // The later set-home step is only observable if the picked place is not yet the home.
        assertTrue(id != lm.getHomeId())

        // The window shows the picked place: the top bar names it, and "Set as Home" shows.
        val win = main.mainFragment()!!.windowController
        val hud = win.glView.hud as app.hud.TabletScreenController
        // The first HUD object named "tv-button" is cast to RsButton; the cast throws if that name
        // belongs to some other kind of object.
        val setHome = findNamed(hud, "tv-button") as rs.lib.mp.gl.ui.RsButton
        // texts gathers every text field below the top bar, so the place name may appear in any of
        // them.
        assertTrue(idleUntil { "Innsbruck" in texts(hud.getTopBarController().getBar()) && setHome.isVisible })
        assertEquals("Set as Home", setHome.getText())
        val button = find(win.glView.hud as DisplayObject)
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button!!)
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        // The started intent must name the shown place under the location id extra.
        assertEquals(id, started.getStringExtra("extra_location_id"))
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.findContentFragment()!!
        val view = fragment.requireView()

        // Rename through the menu's dialog.
        shadowOf(activity).clickMenuItem(R.id.action_rename)
        // The dialog shown most recently is the one the rename item opened.
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // findEdit takes the first EditText in the dialog's view tree.
        findEdit(rename).setText("Golden city")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The landscape row opens the picker; its pick is kept for the location.
        view.findViewById<android.view.View>(R.id.landscape_row).performClick()
        // The row starts the landscape picker for a result; instead of running it, the test
        // replies with the picked landscape id.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", "com.yowindow.ocean"))
        // The row's name reads the reply without any idling.
        assertEquals("Ocean", view.findViewById<TextView>(R.id.landscape_name).text.toString())

        // The season override: confirm, then pick autumn.
        view.findViewById<SwitchCompat>(R.id.season_override_switch).isChecked = true
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the override opens the season list, which then becomes the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val seasons = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 is the list's third entry, which the assertions below expect to be autumn.
        seasons.listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()

        // Set as home, and the home no longer follows the current location.
        shadowOf(activity).clickMenuItem(R.id.action_set_home)
        shadowOf(Looper.getMainLooper()).idle()

        // All four changes are read back from the cache and the location manager, not from the
        // screen.
        val info = LocationInfoCache.find(id)!!
        assertEquals("Golden city", info.getName())
        assertEquals("com.yowindow.ocean", info.getLandscapeId())
        assertEquals("autumn", info.getSeasonId())
        // The place becomes the fixed home, and the manager stops following the current location.
        assertEquals(id, lm.getFixedHomeId())
        assertFalse(lm.isEnabled())
        assertEquals("Golden city", activity.title.toString())

        // The rename shows on the HUD's location button.
        assertTrue(idleUntil { button.getText() == "Golden city" })
        // The back press finishes the activity with a result that names the place and flags both a
        // change and a rename.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(id, result.getStringExtra("extra_location_id"))
        assertTrue(result.getBooleanExtra("exta_location_changed", false))
        assertTrue(result.getBooleanExtra("extra_location_renamed", false))

        // Closed, the properties' result comes back to the main screen, and the landscape picked there shows.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result)
        // Once the main activity has the properties' result, its HUD switches to the picked
        // landscape.
        assertTrue(idleUntil { win.glView.hud.landscapeNest.landscape.getInfoOrNull()?.getId() == "com.yowindow.ocean" })
    }

    /**
     * Returns the first EditText in the dialog window's decor view, found in pre-order.
     */
    private fun findEdit(dialog: AlertDialog): EditText = dialog.window!!.decorView.let { all(it) }.filterIsInstance<EditText>().first()

    /**
     * Lists the view and all its descendants in pre-order: the view first, then each child's
     * subtree in child order.
     */
    private fun all(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Searches depth-first and returns the first object whose name matches, or null.
     */
    private fun findNamed(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { findNamed(it, name) }

    /**
     * Collects the text of every TextField at or below the object, in pre-order.
     */
    private fun texts(o: DisplayObject): List<String> = (if (o is text.TextField) listOf(o.text) else emptyList()) +
        ((o as? Container)?.children?.flatMap { texts(it) } ?: emptyList())

    /**
     * Searches depth-first and returns the first LocationButton at or below the object, or null.
     */
    private fun find(o: DisplayObject): LocationButton? =
        o as? LocationButton ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
