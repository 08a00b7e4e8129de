/*
 * Holds the debug screen's switches and reads and writes them as one JSON group, with the parallax
 * switches as a child group. Each settable switch reports a change through invalidateOnChange with
 * its old and new value before storing the new one. The two map server fields can only be set by
 * reading JSON. doReadJson and doWriteJson use the same key for each field, so every value written
 * is read back under that key.
 */
package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** Switches of the debug screen, kept in options.json under "debug". */
object DebugOptions : OptionGroup("debug") {
    /** The parallax panel switch, under "debug/parallax". */
    @JvmField
    val parallax = ParallaxDebugOptions()

    private var nanoMonitorVisible = false
    private var splashAdsDisabled = false

    var isPanelVisible = false
        set(value) {
            // The field still holds the old value here, so invalidateOnChange can compare the old
            // and new values.
            invalidateOnChange(field, value)
            field = value
        }

    var isVisibilityVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @get:JvmName("landscapesLockingDisabled")
    var isLandscapesLockingDisabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The fewest forecast hours that the time bar spreads over the screen width. */
    var minHoursToFillScreen = DEFAULT_MIN_HOURS
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** A radar map server given by its full url, or by a name under the app's domain. */
    var mapServerUrl: String? = null
        private set
    var mapServerName: String? = null
        private set

    init {
        addChild(parallax)
    }

    fun isNanoMonitorVisible(): Boolean = nanoMonitorVisible

    fun setNanoMonitorVisible(value: Boolean) {
        invalidateOnChange(nanoMonitorVisible, value)
        nanoMonitorVisible = value
    }

    fun isSplashAdsDisabled(): Boolean = splashAdsDisabled

    fun isLandscapesLockingDisabled(): Boolean = isLandscapesLockingDisabled

    fun setSplashAdsDisabled(value: Boolean) {
        invalidateOnChange(splashAdsDisabled, value)
        splashAdsDisabled = value
    }

    /**
     * Assigning through the property setters also calls invalidateOnChange for each switch whose
     * stored value differs. The two private fields and the map server fields are assigned
     * directly.
     */
    override fun doReadJson(json: JsonObject?) {
        nanoMonitorVisible = JsonHelper.getBoolean(json, "nanoMonitorVisible")
        splashAdsDisabled = JsonHelper.getBoolean(json, "splashAdsDisabled")
        isPanelVisible = JsonHelper.getBoolean(json, "panelVisible")
        isVisibilityVisible = JsonHelper.getBoolean(json, "visibilityVisible")
        isLandscapesLockingDisabled = JsonHelper.getBoolean(json, "landscapesLockingDisabled")
        // When the key gives no int, DEFAULT_MIN_HOURS (12) is used.
        minHoursToFillScreen = JsonHelper.getIntOrDefault(json, "minHoursToFillScreen", DEFAULT_MIN_HOURS)
        mapServerUrl = JsonHelper.getString(json, "mapServerUrl")
        mapServerName = JsonHelper.getString(json, "mapServerName")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "nanoMonitorVisible", nanoMonitorVisible)
        JsonHelper.putBoolean(parent, "splashAdsDisabled", splashAdsDisabled)
        JsonHelper.putBoolean(parent, "panelVisible", isPanelVisible)
        JsonHelper.putBoolean(parent, "visibilityVisible", isVisibilityVisible)
        JsonHelper.putBoolean(parent, "landscapesLockingDisabled", isLandscapesLockingDisabled)
        JsonHelper.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
        JsonHelper.putString(parent, "mapServerUrl", mapServerUrl)
        JsonHelper.putString(parent, "mapServerName", mapServerName)
    }

    private const val DEFAULT_MIN_HOURS = 12
}
