package text.markup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.localization.Localizer
import components.AppComponents
import controls.DialogRequest
import parcel.ParcelableMap
import app.location.LocationInfoCache

/**
 * The forecast settings screen: the forecast providers to choose from for a location (its
 * "locationId" argument, else the selected location). A choice other than the current one is
 * confirmed in a dialog, then kept in the location's info and the screen closes.
 */
class Controller : ViewModel() {
    /** One provider of the list; a null id leaves the choice to the weather server. */
    class Item(val providerId: String?, val title: String) {
        var isSelected = false
    }

    var onDialogRequest: ((DialogRequest) -> Unit)? = null
    var onFinishRequest: (() -> Unit)? = null
    val titleLiveData = MutableLiveData<String>()
    val items = ArrayList<Item>()

    private var locationId: String? = null
    private var pending: Item? = null

    fun load(args: ParcelableMap?) {
        val manager = AppComponents.locationManager
        locationId = manager.resolveId(args?.getString("locationId") ?: manager.selectedId)
        titleLiveData.value = Localizer.get("Weather forecast")
        val current = LocationInfoCache.findInfo(locationId)?.getProviderId(REQUEST_ID)
        items.clear()
        items.add(Item(null, Localizer.get("Default")))
        for (id in PROVIDERS) items.add(Item(id, id))
        for (item in items) item.isSelected = item.providerId == current
    }

    fun select(item: Item) {
        if (item.isSelected) return
        pending = item
        val request = DialogRequest()
        request.message = Localizer.get("Use {0} for the weather forecast?").replace("{0}", item.title)
        onDialogRequest?.invoke(request)
    }

    fun confirm() {
        val item = pending ?: return
        pending = null
        val info = LocationInfoCache.findInfo(locationId) ?: return
        info.setProviderId(REQUEST_ID, item.providerId)
        info.apply()
        for (each in items) each.isSelected = each === item
        onFinishRequest?.invoke()
    }

    fun decline() {
        pending = null
    }

    /** Nothing of this screen is stepped back within it: back leaves the screen. */
    fun consumeBack(): Boolean = false

    private companion object {
        const val REQUEST_ID = "forecast"

        /** The forecast providers that the locations of the app name. */
        val PROVIDERS = listOf("yrno")
    }
}
