package text.markup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.alert.AlertReport
import app.forecast.TaskFactory
import app.localization.Localizer
import app.location.LocationInfoCache
import rs.core.event.EventValue
import yo.lib.mp.model.YoModel

/**
 * The weather alerts of a location (an abstract id such as "#home" or a location id): read from
 * the location's current weather in the weather cache.
 */
class AlertListViewModel : ViewModel() {
    val title: String = Localizer.translate("Weather alerts")
    val areaName = MutableLiveData<String>()
    val alerts = EventValue<AlertReport?>(null)

    fun load(abstractId: String) {
        val locationId = YoModel.locationManager.resolveId(abstractId)
        LocationInfoCache.get(locationId)?.let { areaName.value = it.getName() }
        alerts.value = loadReport(locationId)
    }

    companion object {
        /** The alerts in the location's current weather, or null when it has none. */
        fun loadReport(locationId: String?): AlertReport? {
            if (locationId == null) return null
            // The weather is kept under the place's own id; "#home" stands for the home's.
            val id = yo.lib.mp.model.YoModel.locationManager.resolveId(locationId)
            val record = TaskFactory.cache.find("$id/current") ?: return null
            return AlertReport.readJson(record.json)
        }
    }
}
