package viewmodel

import androidx.lifecycle.ViewModel
import app.localization.Localizer
import app.location.LocationInfo
import app.location.LocationInfoCache
import app.storage.Permission
import app.ui.location.LocationEditState
import event.CardLaunchEvent
import event.PermissionRequest
import permission.PermissionDelegate
import rs.core.event.EventSignal
import rs.core.event.EventValue
import season.Seasons
import state.SignInState
import system.AppSettings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A location's properties as its screen shows them: its name, whether it is the home (and whether
 * the home follows the current location), its season, its landscape and its weather sources.
 * Each change is kept in the location's info or in the location manager at once; leaving the
 * screen hands back what changed (result) and closes it.
 */
class LocationPropertiesViewModel : ViewModel() {
    val title = EventSignal<String>()
    val homeState = EventValue<HomeState?>(null)
    val cardLaunch = EventSignal<CardLaunchEvent>()
    val toast = EventSignal<SignInState>()
    val permissionRequest = EventSignal<PermissionRequest>()
    val locationRestricted = EventSignal<Unit>()
    val result = EventSignal<LocationEditState>()
    val menuState = EventValue<MenuState?>(null)
    val renameRequest = EventSignal<String>()
    val landscapeName = EventSignal<String>()
    val seasonState = EventSignal<SeasonState>()
    val seasonChoiceRequest = EventSignal<Int>()
    val seasonOverrideConfirm = EventSignal<String>()
    val weatherItems = EventSignal<Unit>()
    val locationDetails = EventSignal<LocationDetailsState>()

    var landscapeId: String? = null
        private set
    private var delegate: PermissionDelegate? = null
    private var isHome = false
    private var info: LocationInfo? = null
    private val edit = LocationEditState()
    private val manager get() = YoModel.locationManager

    fun setPermissionDelegate(delegate: PermissionDelegate) {
        this.delegate = delegate
    }

    fun start(args: location.LocationInfo) {
        val id = manager.resolveId(args.locationId)
        isHome = args.isHome
        edit.id = id
        info = LocationInfoCache.find(id)
        landscapeId = info?.getLandscapeId()
        val info = info ?: return
        title.dispatch(info.getName())
        updateHome()
        updateMenu()
        landscapeName.dispatch(findLandscapeName())
        updateSeason()
        weatherItems.dispatch(Unit)
        locationDetails.dispatch(LocationDetailsState(true, info.getCityName(), info.getFullName()))
    }

    fun getLocationId(): String = edit.id

    fun hasWeather(): Boolean = info != null

    fun onViewDestroyed() {
        delegate = null
    }

    /** The screen closes with what changed. */
    fun onBackPressed() {
        result.dispatch(edit)
        delegate?.activity?.finish()
    }

    fun onRenameClick() {
        renameRequest.dispatch(info?.getName() ?: return)
    }

    /** An empty name gives the location back its own name. */
    fun rename(name: String) {
        val info = info ?: return
        val text = name.trim()
        if (text.isEmpty()) info.clearCustomName() else info.setName(text)
        info.apply()
        edit.renamed = true
        title.dispatch(info.getName())
        updateHome()
    }

    /** The location becomes the home, which then no longer follows the current location. */
    fun onSetAsHomeClick() {
        manager.setAutoDetectEnabled(false)
        manager.setHomeId(edit.id)
        manager.apply()
        manager.save()
        isHome = true
        edit.homeChanged = true
        toast.dispatch(SignInState(Localizer.get("Home") + ": " + (info?.getName() ?: edit.id), false))
        updateHome()
        updateMenu()
    }

    /**
     * On, the home follows the current location, once the app may read it (else Android is asked
     * and the switch stays off until it grants); off, the current home stays fixed.
     */
    fun onUseCurrentLocationChanged(on: Boolean) {
        val delegate = delegate
        if (on && delegate != null && !delegate.isGranted(Permission.LOCATION)) {
            val message = Localizer.get("Location access restricted for YoWindow.")
            permissionRequest.dispatch(PermissionRequest(arrayOf(Permission.LOCATION), message, AppSettings.createIntent(delegate.activity)))
            updateHome()
            return
        }
        val home = manager.getHomeId()
        manager.setFixedHomeId(if (on) null else home)
        manager.setAutoDetectEnabled(on)
        manager.apply()
        manager.save()
        edit.homeChanged = true
        updateHome()
    }

    fun onLandscapeClick() {
        cardLaunch.dispatch(CardLaunchEvent(12))
    }

    fun onLandscapeSelected(landscapeId: String) {
        val info = info ?: return
        info.setLandscapeId(landscapeId)
        info.apply()
        this.landscapeId = landscapeId
        landscapeName.dispatch(findLandscapeName())
    }

    fun onSeasonOverrideChanged(on: Boolean) {
        if (on) {
            seasonOverrideConfirm.dispatch(info?.getName() ?: return)
            return
        }
        setSeason(null)
    }

    fun onOverrideSeasonClick() {
        seasonOverrideConfirm.dispatch(info?.getName() ?: return)
    }

    fun onOverrideSeasonConfirmed() {
        seasonChoiceRequest.dispatch(seasonIndex())
    }

    fun onSeasonClick() {
        seasonChoiceRequest.dispatch(seasonIndex())
    }

    /** [index] is a place in Seasons.ids. */
    fun onSeasonSelected(index: Int) {
        setSeason(Seasons.ids[index])
    }

    private fun setSeason(seasonId: String?) {
        val info = info ?: return
        info.setSeasonId(seasonId)
        info.apply()
        updateSeason()
    }

    private fun seasonIndex(): Int = maxOf(0, Seasons.ids.indexOf(info?.getSeasonId()))

    private fun updateSeason() {
        val seasonId = info?.getSeasonId()
        seasonState.dispatch(SeasonState(seasonId != null, Localizer.get(Seasons.names[seasonId ?: Seasons.ids[0]] ?: "")))
    }

    private fun updateHome() {
        val followsCurrent = manager.isEnabled()
        homeState.value = HomeState(isHome, followsCurrent, info?.getName() ?: "")
    }

    private fun updateMenu() {
        menuState.value = MenuState(info != null, !isHome)
    }

    private fun findLandscapeName(): String {
        val id = YoModel.landscapeManager.findLandscapeIdForLocationId(edit.id) ?: return ""
        val landscape = LandscapeInfoCollection.getOrNull(id)
        return if (landscape != null && landscape.hasManifest) landscape.manifest.name ?: id else id
    }
}
