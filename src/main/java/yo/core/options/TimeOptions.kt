package yo.core.options

import components.AppComponents

/** The clock setting: "12" or "24" hours, or null to keep the pattern of the locale. */
object TimeOptions {
    var mode: String?
        get() = AppComponents.preferences().getStringValue("time_mode")
        set(value) = AppPreferences.putString("time_mode", value)
}
