package yo.dev

import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.hud.LandscapeButton
import app.hud.PhoneScreenController
import app.ui.list.ActionModeController
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel

/** Once the main screen's location is known, the HUD's landscape button opens the catalogue; the catalogue's fragment. */
fun openCatalogue(activity: MainActivity): Fragment {
    val main = activity.mainFragment()!!
    val win = main.windowController
    val lm = YoModel.locationManager
    idleUntil { app.location.LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null }
    val laidOut = System.currentTimeMillis() + 500
    idleUntil { System.currentTimeMillis() > laidOut }
    val button = (win.glView.hud as PhoneScreenController).children.filterIsInstance<LandscapeButton>().single()
    tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)
    idleUntil { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
    return main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
}

/** The view holders of type [T] that the lists under [view] show now. */
inline fun <reified T : RecyclerView.ViewHolder> holdersIn(view: View): List<T> = allHolders(view).filterIsInstance<T>()

fun allHolders(view: View): List<RecyclerView.ViewHolder> {
    val own = (view.parent as? RecyclerView)?.getChildViewHolder(view)
    return listOfNotNull(own) + if (view is ViewGroup) (0 until view.childCount).flatMap { allHolders(view.getChildAt(it)) } else emptyList()
}

/** Every list under [view] scrolled to its end. */
fun scrollListsToEnd(view: View) {
    if (view is RecyclerView) view.adapter?.let { if (it.itemCount > 0) view.scrollToPosition(it.itemCount - 1) }
    if (view is ViewGroup) (0 until view.childCount).forEach { scrollListsToEnd(view.getChildAt(it)) }
}

/** The menu of the catalogue's open selection mode (its items sit in an overflow popup), or null. */
fun selectionMenu(organizer: Fragment): Menu? {
    val controller = LandscapeOrganizerFragment::class.java.getDeclaredField("headerController").apply { isAccessible = true }.get(organizer)
    return (ActionModeController::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(controller) as ActionMode?)?.menu
}
