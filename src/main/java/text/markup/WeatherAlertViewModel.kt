/*
 * Resolves the location id, shows the area name from the location info cache, reads the location's
 * alert report through AlertListViewModel.loadReport and picks the alert whose id was asked for;
 * currentAlert stays null when there is no report or no alert with that id.
 */
package text.markup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.alert.AlertReport
import app.localization.Localizer
import app.location.LocationInfoCache
import rs.core.event.EventValue
import yo.lib.mp.model.YoModel

/** One weather alert of a location, found by its id among the location's alerts. */
class WeatherAlertViewModel : ViewModel() {
    val title: String = Localizer.translate("Weather alert")
    val areaName = MutableLiveData<String>()
    val alertReport = EventValue<AlertReport?>(null)
    var currentAlert: AlertReport.Alert? = null
        private set

    fun load(abstractId: String, alertId: String) {
        val locationId = YoModel.locationManager.resolveId(abstractId)
        LocationInfoCache.get(locationId)?.let { areaName.value = it.getName() }
        val report = AlertListViewModel.loadReport(locationId)
        // Set before alertReport so that a listener reacting to the new report already finds the
        // matching alert here.
        currentAlert = report?.findAlert(alertId)
        alertReport.value = report
    }
}
