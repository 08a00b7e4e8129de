package tvwindow

import android.content.Intent
import android.view.ViewGroup
import app.location.LocationIds
import app.location.LocationInfoCache
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import app.storage.StorageRequestCallback
import app.window2.AndroidWindow
import controller.LandscapeSettingsController
import geometry.Platform
import rs.core.log
import screen.TvScreen
import window.SelectLocationTask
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

    /** Shows the location of [locationId], its info loaded first when it is not stored. */
    override fun selectLocation(locationId: String, fromUser: Boolean) {
        val id = LocationIds.normalize(locationId)
        Platform.mainThread.post {
            if (LocationInfoCache.find(id) != null) return@post showLocation(id)
            val load = LocationInfoLoadTask(LocationSpec(id))
            load.onFinishSignal.add { _: Any? -> if (load.isSuccess && !isDisposed) showLocation(id) }
            load.start()
        }
    }

    /** The window's location controller and landscape follow the selected location. */
    private fun showLocation(id: String) {
        YoModel.locationManager.selectLocation(id, true)
        SelectLocationTask(gameView.location(), glView.hud.landscapeNest, id).start()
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
