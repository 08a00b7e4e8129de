/*
 * Tooltip guide anchored to the HUD's radar button. isAvailable gates it on radar support, both
 * seen flags, a remote config switch and precipitation in the current location's forecast, and
 * then on a backoff over a stored shown count. That count rises when the backoff is not due, and
 * again when a launched guide finishes.
 */
package app.tutorial

import app.config.AppConfig
import app.core.Backoff
import app.i18n.Translator
import app.location.LocationController
import app.location.LocationInfoCache as LocationStore
import app.location.LocationUtils
import rs.lib.mp.pixi.DisplayObject
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

class RadarButtonGuide(host: GuideController) : AnchoredTooltipGuide(host) {

    companion object {
        /**
         * Invoked by [GuideController] to see if the radar button guide may be launched now.
         */
        fun isAvailable(): Boolean {
            if (!AppConfig.isRadarSupported() || AppPreferences.isButtonSeen("radarButton") || AppPreferences.isButtonSeen("radar")) return false
            val model = YoModel
            if (!model.remoteConfig.getBoolean("show_radar_button")) return false

            // A temporary controller loads the current location so its forecast can be read, and
            // it is disposed right after.
            val locationController = LocationController(model.locationManager, "checkForecastForRadarGuide").apply {
                selectDeferred(model.locationManager.getLocationId())
            }
            val hasPrecipitation = locationController.loader.forecast.hasPrecipitation()
            locationController.dispose()
            if (!hasPrecipitation) return false

            // Example: when Backoff.isDue rejects a stored count of 2, the count becomes 3 and the
            // guide is skipped this time.
            if (Backoff.isDue(AppPreferences.getRadarButtonShown())) return true
            AppPreferences.setRadarButtonShown(AppPreferences.getRadarButtonShown() + 1)
            return false
        }
    }

    init {
        setAnalyticsName("radar_button_guide_launch")
        setLandscapeId("radarButton")
        // Construction fails when the current location id cannot be settled.
        val locationId = YoModel.locationManager.settle(YoModel.locationManager.getLocationId()) ?: error("Required value was null.")
        val info = LocationStore.getLocationInfo(locationId)
        // Home or valid ids are labelled Radar and others Map, followed by a second explanatory
        // line.
        val showRadarTitle = info.isHome || LocationUtils.isValid(info.id)
        setTooltipText((if (showRadarTitle) Translator.translate("Radar") else Translator.translate("Map")) + "\n" + Translator.translate("See where rain and clouds are moving."))
    }

    override fun getLandscapeWindow(): DisplayObject = windowContext.radarButton
    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // The count only rises for a guide that actually launched.
        if (isLaunched) AppPreferences.setRadarButtonShown(AppPreferences.getRadarButtonShown() + 1)
    }
}
