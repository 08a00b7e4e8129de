package yo.core.options

import components.AppComponents

/** General user settings of the app, in the app preferences. */
object GeneralOptions {
    private val prefs
        get() = AppComponents.preferences()

    /** On TV the screen stays on by default. */
    val isKeepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen_on", prefs.getFlag("tv_mode"))

    fun isInfoFlowEnabled(): Boolean = prefs.getBoolean("info_flow_enabled", true)

    /** Whether the unlimited edition checks for the free edition beside it. */
    val isLicenseChecked: Boolean
        get() = prefs.getBoolean("license_checked", true)

    fun setTvMode(value: Boolean) = prefs.putBoolean("tv_mode", value)

    fun landscapeSettings(): LandscapeSettings = LandscapeSettings

    object LandscapeSettings {
        /** The landscape last chosen from outside the app (e.g. the TV launcher). */
        var last: String?
            get() = AppComponents.preferences().getStringValue("last_landscape")
            set(value) = AppPreferences.putString("last_landscape", value)
    }
}
