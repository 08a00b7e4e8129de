package yo.dev

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.SearchLocationItem

/**
 * Opens the location search with a tap on the header's location button (the phone HUD's; a HUD
 * without a header asks the window's navigator), enters each of [queries] and gives
 * what was found for it to [found]; the first place of the last query (of a blank one: the
 * saved list, home first) is clicked, and the search's
 * result goes back to the main screen.
 */
fun searchAndPick(activity: MainActivity, queries: List<String>, found: (String, List<SearchLocationItem>, String) -> Unit) {
    val win = activity.mainFragment()!!.windowController
    val button = (win.glView.hud.header as? app.header.Header)?.getLocationButton()
    if (button == null) win.navigator.onLocationButtonClick() else {
        idleUntil { button.width > 0 }
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)
    }
    idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val started = shadowOf(activity).nextStartedActivityForResult
    val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, started.intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val presenter = (picker.findContentFragment() as LocationSearchFragment).presenter
    for (query in queries) {
        presenter.textEntered("")
        presenter.textEntered(query)
        val deadline = System.currentTimeMillis() + 10_000
        while (query.isNotBlank() && presenter.itemsLive().value.none { it.isSuggestion } && presenter.searchTextLive().value.isEmpty() &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        found(query, presenter.itemsLive().value, presenter.searchTextLive().value)
    }
    val place = presenter.itemsLive().value.firstOrNull() ?: return
    presenter.clickItem(place)
    val deadline = System.currentTimeMillis() + 10_000
    while (!picker.isFinishing && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}
