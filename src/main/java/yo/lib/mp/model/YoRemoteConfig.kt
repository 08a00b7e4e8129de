package yo.lib.mp.model

import app.json.upload.JsonHelper
import app.time.TimeUtils
import components.AppComponents
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.EventSignal
import rs.core.log
import yo.core.options.AppVersion

/**
 * Settings the app receives from its config server. Each value is the one last fetched from
 * [source], else the default that [RemoteConfigLoadTask] read from the app's resources. Fetched
 * values are kept in the preferences, so they hold across launches; a fetch is tried at most once
 * per [FETCH_INTERVAL_MS].
 */
class YoRemoteConfig(private val source: Source?) {
    /** Where fetched values come from; the callback gets null when the fetch failed. */
    interface Source {
        fun fetch(callback: (Map<String, String>?) -> Unit)
    }

    /** Dispatched after fetched values were applied. */
    val onChange = EventSignal<Any?>()

    private var fetched: Map<String, String>? = null

    private fun fetchedValues(): Map<String, String> {
        fetched?.let { return it }
        val json = JsonHelper.parseJsonObjectSafe(AppComponents.preferences().getStringValue(VALUES_KEY))
        val values = json?.mapValues { it.value.jsonPrimitive.contentOrNull ?: "" } ?: emptyMap()
        fetched = values
        return values
    }

    private fun value(key: String): String? = fetchedValues()[key] ?: defaults[key]

    fun start() {
        val source = source ?: return
        val now = TimeUtils.now()
        val last = AppComponents.preferences().getLongValue(LAST_ATTEMPT_KEY)
        if (!DEBUG_NO_CACHE && !TimeUtils.isUnset(last) && now - last < FETCH_INTERVAL_MS) return
        AppComponents.preferences().putLong(LAST_ATTEMPT_KEY, now)
        val thread = Platform.getThreadController()
        source.fetch { values -> thread.post { apply(values) } }
    }

    private fun apply(values: Map<String, String>?) {
        if (values == null) {
            log("YoRemoteConfig, fetch failed")
            return
        }
        fetched = values
        val json = HashMap<String, JsonElement>()
        for ((k, v) in values) json[k] = JsonPrimitive(v)
        AppComponents.preferences().putString(VALUES_KEY, JsonHelper.encodeElement(JsonObject(json)))
        onChange.dispatch(null)
    }

    fun getString(key: String): String? = value(key)

    fun requireString(key: String): String = value(key) ?: throw IllegalStateException("Remote config value missing, key=$key")

    fun getBoolean(key: String): Boolean = value(key)?.toBoolean() ?: false

    /** 0 when the value is missing or not a number. */
    fun getLongParameter(key: String): Long = value(key)?.toLongOrNull() ?: 0L

    val releaseVersionCode: Int
        get() = getLongParameter("release_version_code").toInt()

    fun isNewReleaseAvailable(): Boolean = releaseVersionCode > AppVersion.getVersionCode()

    /** How long a screen waits for fresh weather of this request ("current", "forecast"). */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long =
        getLongParameter("${requestId}_weather_download_on_user_entrance_timeout_ms")

    val rustorePromoEventId: String?
        get() = getString("rustore_promo_event_id")

    val isRustorePromoEvent: Boolean
        get() = !rustorePromoEventId.isNullOrEmpty()

    val rallelixRadarBaseUrl: String
        get() = requireString("rallelix_radar_base_url")

    val isHttpsBroken: Boolean
        get() = getBoolean("https_broken")

    fun isAggressiveBackgroundDownloadAllowed(): Boolean = getBoolean("aggressive_background_download_allowed")

    /** Whether background downloads from this weather provider are held back. */
    fun isProviderLimitedInBackground(provider: String?): Boolean =
        provider != null && getString("providers_limited_in_background")?.split(",")?.contains(provider) == true

    fun getMedMaskPercent(): Int = getLongParameter("med_mask_percent").toInt()

    companion object {
        /** One day between fetch attempts. */
        const val FETCH_INTERVAL_MS = 24 * 3600 * 1000L
        private const val VALUES_KEY = "remote_config_values"
        private const val LAST_ATTEMPT_KEY = "remote_config_last_attempt"

        /** Fetch on every start, whatever the time of the last attempt. */
        @JvmField
        var DEBUG_NO_CACHE = false

        /** The defaults from the app's resources, set by [RemoteConfigLoadTask]. */
        @JvmStatic
        var defaults: Map<String, String> = emptyMap()

        /** Lets the next start fetch at once. */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            AppComponents.preferences().remove(LAST_ATTEMPT_KEY)
        }
    }
}
