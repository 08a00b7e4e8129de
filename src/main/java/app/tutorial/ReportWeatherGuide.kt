/*
 * Tooltip guide anchored to the HUD's report weather button, offered only on phones until that
 * button has been seen. A backoff over a stored shown count decides availability, and the count
 * rises on each skip and again when a launched guide finishes.
 */
package app.tutorial

import app.core.Backoff
import app.i18n.Translator
import app.platform.DeviceInfo
import rs.lib.mp.pixi.DisplayObject
import yo.core.options.AppPreferences

class ReportWeatherGuide(host: GuideController) : AnchoredTooltipGuide(host) {

    companion object {
        /**
         * Invoked by GuideController to see if the report weather button guide may be launched now.
         */
        fun isAvailable(): Boolean {
            if (!DeviceInfo.isPhone() || AppPreferences.isButtonSeen("reportWeatherButton")) return false

            if (Backoff.isDue(AppPreferences.getWeatherReportShown())) return true
            AppPreferences.setWeatherReportShown(AppPreferences.getWeatherReportShown() + 1)
            return false
        }
    }

    init {
        setAnalyticsName("ugc_weather_button_guide_launch")
        setTooltipText(Translator.translate("Fix Weather"))
        setLandscapeId("reportWeatherButton")
    }

    override fun getLandscapeWindow(): DisplayObject {
        return windowContext.reportWeatherButton
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // isLaunched keeps guides that never launched from adding to the count.
        if (isLaunched) AppPreferences.setWeatherReportShown(AppPreferences.getWeatherReportShown() + 1)
    }
}
