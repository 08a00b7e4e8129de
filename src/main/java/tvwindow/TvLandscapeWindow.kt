package tvwindow

import android.content.Intent
import android.view.ViewGroup
import app.storage.StorageRequestCallback
import app.window2.AndroidWindow
import controller.LandscapeSettingsController
import rs.core.log
import screen.TvScreen
import yo.lib.mp.gl.landscape.context.MomentController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController
import yo.location.ui.mp.search.LocationPickerActivity
import yo.tv.TvFragment

/**
 * The TV's landscape window: a landscape screen (role 3) driven by the remote. It shows the TV's
 * screen over the scene and asks no ads of the main screen.
 */
class TvLandscapeWindow(host: TvFragment, view: ViewGroup) : AndroidWindow(host.requireContext(), view, "tv") {
    var settingsController: LandscapeSettingsController? = null

    init {
        fragment = host
    }

    fun setStartMode(mode: Int) {
        pauseLevel = mode
    }

    /** The home's landscape is loaded and shown. */
    fun isHomeReady(): Boolean = isPreloadDone

    fun setLandscape(landscapeId: String, fromUser: Boolean) {
        openLandscape(landscapeId, fromUser)
    }

    /** Shows the location of [locationId]. */
    override fun selectLocation(locationId: String, fromUser: Boolean) {
        YoModel.locationManager.selectLocation(locationId, true)
    }

    /** The clock of the shown landscape: going live returns it to now. */
    val liveController: MomentController
        get() = checkNotNull(preloadTask).landscapeContext.momentController

    /** The location search over the TV screen. */
    val locationSearch = LocationSearch()

    inner class LocationSearch {
        fun open() {
            fragment.startActivity(Intent(context, LocationPickerActivity::class.java))
        }
    }

    override fun onPreloadFinished() {
        super.onPreloadFinished()
        val screen = TvScreen(glView.hud)
        glView2.mainScreen = screen
        gameView.addChild(screen)
    }

    /** A TV is always wide: the window is ready once loaded. */
    override fun onCheckReady(): Boolean = true

    override fun createNativePopupAdController(): NativePopupAdController? = null

    override fun onWindowSetup() {
        log("TvLandscapeWindow.onWindowSetup()")
    }

    override fun dispatchAction(action: Int) {
        log("TvLandscapeWindow.dispatchAction($action)")
    }

    override fun requestPermissions(permissions: Array<out String>?, callback: StorageRequestCallback) {
        if (permissions == null) return
        @Suppress("UNCHECKED_CAST")
        (fragment as TvFragment).requestPermissionsWithCallback(permissions as Array<String>) { grants ->
            callback.invoke(grants.isNotEmpty() && grants.all { it == 0 })
        }
    }
}
