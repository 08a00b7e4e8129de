/*
 * Keeps radar state on the main thread: the base URL, the cached capabilities and authentication
 * data, and at most one running capabilities load. load() starts a CapabilitiesLoadTask with
 * credentials decoded from remote config. Its finish callback clears the task and copies any
 * non-null authentication data and capabilities into the stored fields. The capabilities getter
 * hides the stored value once it is older than a timeout taken from remote config. The companion
 * picks radar or map labels and icons for a location and decodes Base64 config strings.
 */
package yo.lib.mp.model.radar

import app.download.Base64
import geometry.Platform
import app.localization.Localizer
import app.location.LocationInfo
import app.location.LocationUtils
import rs.core.logInfo
import rs.core.task.Task
import app.AppComponents
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import kotlin.experimental.xor

class YoRadar {
    private var storedCapabilities: Capabilities? = null
    /**
     * The setter asserts the main thread, but the getter does not.
     */
    var authenticationData: AuthenticationData? = null
        get() {
            return field
        }
        set(value) {
            Platform.mainThread.checkThread()
            field = value
        }

    val  baseUrl: String by lazy {
        check(Task.isFinishedOrNull(YoModel.loadTask))
        var mapServerUrl = DebugOptions.mapServerUrl
        if (mapServerUrl == null) {
            val mapServerName = DebugOptions.mapServerName
            if (mapServerName != null) {
                mapServerUrl = "http://" + mapServerName + "." + AppComponents.getDomain()
            }
        }
        val baseUrl = mapServerUrl ?: YoModel.remoteConfig.rallelixRadarBaseUrl
        val httpsBaseUrl = if (YoModel.remoteConfig.isHttpsBroken) null else baseUrl
        val result = httpsBaseUrl ?: baseUrl.replace("https://", "http://")
        check(result.isNotEmpty())
        check(result.isNotEmpty())
        result
    }

    fun isAuthenticationDatValid(): Boolean {
        val authData = authenticationData
        // expiresIn is treated as seconds against millisecond time; for example, expiresIn 3600
        // keeps the data valid for 3,600,000 ms after its timestamp.
        return authData != null && Platform.now() - authData.timestamp < authData.expiresIn * 1000L
    }

    private var loadTask: CapabilitiesLoadTask? = null
    val isLoading: Boolean
        get() {
            Platform.mainThread.checkThread()
            return loadTask != null
        }

    /**
     * Returns the running task if there is one, so repeated calls share a single load.
     */
    fun load(): CapabilitiesLoadTask {
        Platform.mainThread.checkThread()
        if (loadTask != null) return loadTask!!
        val webcamu = YoModel.remoteConfig.getString("network_id_new") ?: ""
        var wptf = YoModel.remoteConfig.getString("content_provider_id_new") ?: ""
        // Values that fail Base64 decoding become empty strings.
        val username = parseConfigString(webcamu) ?: ""
        val password = parseConfigString(wptf) ?: ""
        val task = CapabilitiesLoadTask(baseUrl, username, password)
        loadTask = task
        // loadTask is cleared before the result is handled, so isLoading is already false by then.
        task.setOnFinishCallbackFun() {
            loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()
        return task
    }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        // A task with no result changes nothing, and a null field in the result keeps the previous
        // stored value.
        val result = task.result ?: return
        var authData: AuthenticationData? = result.authenticationData
        if (authData != null) {
            authenticationData = authData
        }
        var capabilities: Capabilities?  = result.capabilities
        if (capabilities != null) setCapabilities(capabilities)
    }

    private fun setCapabilities(capabilities: Capabilities)  {
        Platform.mainThread.checkThread()
        logInfo(LOG_TAG, "capabilities updated")
        storedCapabilities = capabilities
    }

    val capabilities: Capabilities?
        get() {
            Platform.mainThread.checkThread()
            val cap = storedCapabilities
            if (cap == null) return null
            // For example, a 30-minute timeout gives 1,800,000 ms, and capabilities that old or
            // older read as null while staying stored.
            val expired = Platform.now() - cap.timestamp >= capabilitiesExpiredTimeoutMs
            return if (expired) null else cap
        }

    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60000L


    companion object {
        const val LOG_TAG = "YoRadar"

        private fun isRadarAwareLocation(location: LocationInfo): Boolean {
            // True if the location supports radar itself or lies in a radar country.
            return location.isRadarSupported || LocationUtils.isInRadarCountry(location.getCountryId())
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val locMap = Localizer.localize("Map")
            return if (isRadarAwareLocation(locationInfo)) Localizer.localize("Radar") else locMap
        }

        fun findRadarIconId(locationInfo: LocationInfo): String {
            return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
        }

        fun isRadarAvailable(locationInfo: LocationInfo) : Boolean {
            val radarSupported = locationInfo.isRadarSupported
            // When rallelix_radar_enabled is on, radar counts as available for every location;
            // otherwise the location's own flag decides.
            return if (YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")) true else radarSupported
        }

        private fun xorBytes(bytes: ByteArray) {
            val key = "Add your photo to SkyFrame"
            val n = bytes.size
            for (i in 0 .. n - 1) {
                // The combined byte is computed but not written back, so the input stays unchanged.
                bytes[i] xor key[i % key.length].code.toByte()
            }
        }

        fun parseConfigString(input: String) : String? {
            try {
                // Returns null for undecodable input or on any exception, and decodes the bytes as
                // UTF-8.
                val bytes = Base64.decode(input) ?: return null
                return bytes.decodeToString()
            }
            catch (e: Exception) {
                return null
            }
        }

    }


}
