/*
 * Holds one saved weather location on a single owner thread. A ServerLocationInfo supplies the id,
 * path, name and coordinates, and this object adds user settings on top: custom name, landscape,
 * season, provider ids, auto and demo flags, station and parent city. Every setter that changes a
 * value records it in a lazily created LocationDelta, and apply() hands that delta out through
 * changeEvent and starts over, so callers can run several setters before one apply(). Country and
 * district ids are cut from the server path once and cached, and many date and membership checks
 * key off them. readJson and writeJson use the same field names, and copy() rebuilds an instance
 * through copyFrom.
 */
package app.location

import app.geometry.AstroCalc
import app.geometry.CopyrightBar
import geometry.DebugFlags
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventSignal
import rs.core.log
import rs.core.thread.SealableThreadObject
import rs.core.thread.ThreadController
import app.json.JsonPrimitives
import app.location.LocationDelta as LocationInfoDelta
import app.time.TimeUtils

class LocationInfo : SealableThreadObject {

    /**
     * Carries the DeltaEvent sent by apply(); LocationInfoCache listens here to batch changes
     * across locations.
     */
    @JvmField
    var changeEvent: EventSignal<Any?>
    /**
     * Parent city of a district; while set it is also registered as an inter-thread child (see
     * setParent).
     */
    private var parent: LocationInfo? = null
    private var customName: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Changes collected since the last apply(); null while nothing has been recorded.
     */
    private var delta: LocationInfoDelta? = null
    private var server: ServerLocationInfo? = null
    private var auto = false
    private var landscape: String? = null
    private var seasonId: String? = null
    private var station: WeatherStation? = null
    private var demo = false
    /**
     * Cleared through Digest.discard().
     */
    var pendingDigest: String? = null
    /**
     * Shared astronomical calculator; isRising moves its time before each query, so every use has
     * to stay on the owner thread.
     */
    val trendTracker: AstroCalc by lazy { createTrendTracker(this) }
    /**
     * Computed once on first read from the server path and never refreshed, so the server must be
     * attached and its path settled before any country check runs.
     */
    private val countryIdValue: String by lazy { extractCountryId(this) }
    private val districtIdValue: String? by lazy { extractDistrictId(this) }
    private val zoneBucketValue: Int by lazy { computeZoneBucket(this) }

    init {
        this.changeEvent = EventSignal()
    }

    /**
     * With a null server there is none until readJson attaches one, and getServer() throws in the
     * meantime.
     */
    constructor(server: ServerLocationInfo?) : super() {
        if (server != null) {
            this.attachServer(server)
        }
    }

    constructor(server: ServerLocationInfo?, threadController: ThreadController?) : super(threadController) {
        if (server != null) {
            this.attachServer(server)
        }
    }

    /**
     * The old server is unregistered as an inter-thread child before the new one is stored and
     * registered. A null argument throws from checkNotNull after the old one has already been
     * detached.
     */
    private fun attachServer(server: ServerLocationInfo?) {
        val existing = this.server
        if (existing != null) {
            this.removeInterThreadChild(existing)
        }
        this.server = checkNotNull(server)
        this.addInterThreadChild(server)
    }

    /**
     * Gives a fixed day per country for slot 5 of isMatchingSlot. Only month and day are compared
     * there, so the year 2000 has no effect. Other countries get 0L, which slot 5 passes to
     * TimeUtils.isUnset.
     */
    private fun getEventStart(): Long {
        this.assertThread()
        return when (getCountryId()) {
            "2017370" -> TimeUtils.toTimestamp(2000, 6, 12)
            "6251999" -> TimeUtils.toTimestamp(2000, 7, 1)
            "6252001" -> TimeUtils.toTimestamp(2000, 7, 4)
            else -> 0L
        }
    }

    private fun getDistrictId(): String? = districtIdValue

    fun getMeasuredValue(): Float {
        this.assertThread();
        return this.getServer().getMeasuredValue()
    }

    fun getZoneBucket(): Int = zoneBucketValue

    /** The time zone, in hours from UTC. */
    val timeZone: Float
        get() = getMeasuredValue()

    /** Where the location is on the globe. */
    val position: CopyrightBar
        get() = getCoordinates()

    /** Whether the local time is at most [days] days from Easter Sunday (Gregorian) of its year. */
    fun isNearEaster(localTime: Long, days: Int): Boolean {
        // Worked example for 2024: a=10, b=20, c=24, h=4, l=5, m=0, so month=123/31=3 and
        // day=123%31+1=31, giving March 31.
        val year = TimeUtils.yearOf(localTime)
        // The anonymous Gregorian computus.
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30
        val l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        // Calendar months are zero-based, hence month - 1; the result is midnight UTC of Easter
        // Sunday.
        val easter = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(year, month - 1, day)
        }.timeInMillis
        // The start of the local day may lie before or after Easter. It is compared in whole days
        // of 86,400,000 ms, so days=0 matches only Easter day itself.
        return Math.abs(TimeUtils.startOfDay(localTime) - easter) <= days * 86400000L
    }

    fun hasCustomName(): Boolean {
        this.assertThread();
        return this.customName != null
    }

    fun isAuto(): Boolean {
        this.assertThread();
        return this.auto
    }

    fun isSpecialLocation(): Boolean = getCountryId() == "630336"

    /** Whether the location's country keeps New Year (December 31) rather than Christmas: its premium countries. */
    fun celebratesNewYear(): Boolean = isPremiumLocation()

    /**
     * True for the two festival countries and for a fixed list of further country ids.
     */
    fun isPremiumLocation(): Boolean {
        this.assertThread()
        val countryId = getCountryId()
        return (this.isFestival() ||
                this.isSecondFestival() ||
                countryId == "630336" ||
                countryId == "617790" ||
                countryId == "1522867" ||
                countryId == "1512440" ||
                countryId == "1527747" ||
                countryId == "1218197" ||
                countryId == "1220409" ||
                countryId == "614540" ||
                countryId == "174982" ||
                countryId == "587116" ||
                countryId == "614540")
    }

    fun hasServer(): Boolean {
        this.assertThread();
        return this.server != null
    }

    /**
     * Points the shared calculator at time l1 and tests whether the elevation computed for this
     * location's coordinates exceeds 10.0.
     */
    fun isRising(l1: Long): Boolean {
        this.assertThread()
        this.trendTracker.setTime(l1)
        return this.trendTracker.computePosition(this.getCoordinates()).elevation > 10.0
    }

    fun isDemo(): Boolean {
        this.assertThread();
        return this.demo
    }

    /**
     * The premium countries plus one more country id.
     */
    fun isFeatured(): Boolean = isPremiumLocation() || getCountryId() == "294640"

    /**
     * Date windows chosen by slot number; slots outside 1 to 5 never match. Month and day numbers
     * are used exactly as TimeUtils.month and TimeUtils.day return them.
     */
    fun isMatchingSlot(millis: Long, slot: Int): Boolean {
        this.assertThread()
        val dayOfWeek = TimeUtils.day(millis)
        val astronomicalMonth = TimeUtils.month(millis)
        when (slot) {
            5 -> {
                // Slot 5 matches the month and day of the country's event start, in any year.
                val startStamp = getEventStart()
                if (TimeUtils.isUnset(startStamp)) {
                    return false
                }
                return astronomicalMonth == TimeUtils.month(startStamp) && dayOfWeek == TimeUtils.day(startStamp)
            }
            4 -> {
                // Slot 4 matches from 3 seconds before to 1 second after the season instant that
                // SeasonTable gives for the year. For an instant E, the window is E-3 through E+1
                // inclusive. The lookup passes the inverse of isLegacyLocation.
                val nowSeconds = TimeUtils.toEpochSeconds(millis)
                val equinox = TimeUtils.toEpochSeconds(SeasonTable.lookup(TimeUtils.yearOf(millis), !this.isLegacyLocation()))
                return nowSeconds <= equinox + 1L && nowSeconds >= equinox - 3
            }
            3 -> return astronomicalMonth == 3 && dayOfWeek == 1
            // Slot 2 spans days 12 to 14 inclusive; slot 1 spans day 29 onward of month 9 plus day
            // 1 of month 10.
            2 -> return astronomicalMonth == 1 && dayOfWeek in 12..14
            1 -> {
                return (astronomicalMonth == 9 && dayOfWeek >= 29) || (astronomicalMonth == 10 && dayOfWeek == 1)
            }
            else -> return false
        }
    }

    /**
     * Decides which SeasonTable variant slot 4 of isMatchingSlot asks for.
     */
    private fun isLegacyLocation(): Boolean {
        this.assertThread()
        return (getCountryId() == "2017370" ||
                getCountryId() == "690791" ||
                getCountryId() == "630336" ||
                getCountryId() == "3194884" ||
                getCountryId() == "6290252" ||
                getCountryId() == "1522867")
    }

    /**
     * Matches by country or by the district segment of the path. With no district segment
     * getDistrictId() is null, and only the country test can match.
     */
    fun isSpecialDistrict(): Boolean =
        getCountryId() == "130758" ||
                getDistrictId() == "703883" ||
                getDistrictId() == "694422" ||
                getDistrictId() == "702657" ||
                getDistrictId() == "709716" ||
                getDistrictId() == "687699" ||
                getDistrictId() == "706442"

    /**
     * The last four districts that isSpecialDistrict lists, without its country test.
     */
    fun isDistrictInGroup(): Boolean =
        getDistrictId() == "702657" ||
                getDistrictId() == "709716" ||
                getDistrictId() == "687699" ||
                getDistrictId() == "706442"

    fun isFestival(): Boolean = getCountryId() == "2017370"

    fun isSecondFestival(): Boolean {
        this.assertThread();
        return getCountryId() == "690791"
    }

    fun isTimedEvent(): Boolean {
        this.assertThread();
        return getCountryId() == "6252001"
    }

    /**
     * Decided by TimeUtils.weekday: countries in DebugPanelController.allowedIds() match days 6
     * and 7, and all others match days 7 and 1.
     */
    fun isSeasonalAt(l1: Long): Boolean {
        this.assertThread()
        val dayOfWeek = TimeUtils.weekday(l1)
        return when (getCountryId()) {
            in DebugPanelController.allowedIds() -> dayOfWeek == 6 || dayOfWeek == 7
            else -> dayOfWeek == 7 || dayOfWeek == 1
        }
    }

    /**
     * Attaches an empty server if none exists and lets the server parse its part first. If that
     * fails, it returns false and leaves every other field unchanged.
     */
    fun readJson(element: JsonElement): Boolean {
        this.assertThread()
        if (this.server == null) {
            this.attachServer(ServerLocationInfo(null, null))
        }
        val serverObject = JsonHelper.getObjectAtPath(element, "server")
        if (!getServer().readJson(serverObject)) {
            return false
        }
        this.setAuto(JsonHelper.getBoolean(element, "auto", false))
        customName = JsonHelper.getString(element, "name")
        this.setLandscapeId(JsonHelper.getString(element, "landscape"))
        currentProviderId = JsonHelper.getString(element, "currentProviderId")
        forecastProviderId = JsonHelper.getString(element, "forecastProviderId")
        // Empty provider strings are stored as null, so getProviderId reports no explicit
        // provider.
        if ("" == currentProviderId) {
            currentProviderId = null
        }
        if ("" == forecastProviderId) {
            forecastProviderId = null
        }
        this.setSeasonId(JsonHelper.getString(element, "seasonId"))
        this.setDemo(JsonHelper.getBoolean(element, "demo", false))
        val stationObject = JsonHelper.getObjectAtPath(element, "station")
        // Only logs; the station is still read and set below.
        if (DebugFlags.enabled && stationObject != null && stationObject.isEmpty()) {
            log("readJson: empty station node for " + this.getId())
        }
        this.setStation(WeatherStation.fromJson(stationObject))
        // Marks the whole location changed even when every value matched, so the next apply()
        // always publishes after a read.
        this.getOrCreateDelta().includeAll = true
        return true
    }

    /**
     * Lazily starts a delta keyed by the current id. apply() drops it, so the next change starts a
     * fresh one.
     */
    fun getOrCreateDelta(): LocationInfoDelta {
        this.assertThread()
        var delta = this.delta
        if (delta == null) {
            delta = LocationInfoDelta(this.getId())
            this.delta = delta
        }
        return delta
    }

    fun clearCustomName() {
        this.customName = null
    }

    /**
     * Uses the server's city id when it is non-null, otherwise the location's own id.
     */
    fun getDisplayId(): String {
        this.assertThread()
        val districtId = this.getServer().getCityId()
        return districtId ?: this.getId()
    }

    fun getRootOrSelf(): LocationInfo {
        this.assertThread()
        return this.parent ?: this
    }

    /**
     * Only a real change is recorded in the delta; the other setters follow the same pattern.
     */
    fun setAuto(auto: Boolean) {
        this.assertThread();
        var auto2 = auto
        if (this.auto != auto2) {
            this.auto = auto2
            this.getOrCreateDelta().includeAll = true
        }
    }

    /**
     * Keeps the inter-thread child registration in step with the parent reference: the old parent
     * is unregistered before the new one is added.
     */
    fun setParent(parent: LocationInfo?) {
        if (this.parent == parent) {
            return
        }
        if (this.parent != null) {
            this.removeInterThreadChild(this.parent!!)
        }
        if (parent != null) {
            this.addInterThreadChild(parent)
        }
        this.parent = parent
        this.getOrCreateDelta().includeAll = true
    }

    /**
     * Copies every setting from other. The server data is copied in place and the station is
     * copied. A parent is deep-copied only when other is a district; otherwise the parent is
     * cleared.
     */
    fun copyFrom(other: LocationInfo) {
        this.assertThread()
        this.getServer().copyFrom(other.getServer())
        this.customName = other.customName
        this.setAuto(other.isAuto())
        this.setLandscapeId(other.getLandscapeId())
        this.currentProviderId = other.currentProviderId
        this.forecastProviderId = other.forecastProviderId
        this.setSeasonId(other.getSeasonId())
        this.setDemo(other.isDemo())
        this.setParent(if (other.getServer().isDistrict()) other.parent?.copy() else null)
        val stationInfo = other.getStationInfo()
        this.setStation(stationInfo?.copy())
    }

    /**
     * Publishes pending changes once. The delta is detached before dispatch, so setters that
     * listeners call start a new delta instead of altering the one being delivered. With no
     * pending delta nothing is sent.
     */
    fun apply() {
        this.assertThread()
        val myDelta = this.delta ?: return
        val deltaEvent = DeltaEvent(Event.Companion.generateId(), myDelta)
        this.delta = null
        this.changeEvent.dispatch(deltaEvent)
    }

    fun setDemo(demo: Boolean) {
        this.assertThread()
        if (this.demo != demo) {
            this.demo = demo
            this.getOrCreateDelta().includeAll = true
        }
    }

    /**
     * The literal string "null" is reported and refused without being stored; writeJson checks the
     * same rule.
     */
    fun setLandscapeId(landscapeId: String?) {
        this.assertThread();
        var str = landscapeId
        if (str == "null") {
            CrashReporter.recordException(IllegalStateException("landscape id is null string"))
            return
        }
        if (this.landscape != str) {
            this.landscape = str
            this.getOrCreateDelta().includeAll = true
        }
    }

    /**
     * Only "current" and "forecast" can be stored, and "default" or the empty string both become
     * null. Other request ids throw, either from getProviderId or from the else branch below.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        this.assertThread()
        var validProviderId = providerId
        if (validProviderId == "default" || validProviderId == "") {
            validProviderId = null
        }
        check(validProviderId != "") { "LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId" }
        if (this.getProviderId(requestId) == validProviderId) {
            return
        }
        when (requestId) {
            "current" -> this.currentProviderId = validProviderId
            "forecast" -> this.forecastProviderId = validProviderId
            else -> error("Unexpected providerId=$validProviderId")
        }
        this.getOrCreateDelta().includeAll = true
    }

    fun setSeasonId(seasonId: String?) {
        this.assertThread()
        if (this.seasonId == seasonId) {
            return
        }
        this.seasonId = seasonId
        this.getOrCreateDelta().includeAll = true
    }

    /**
     * Builds a new instance on the default thread controller with an empty server, then fills it
     * through copyFrom.
     */
    fun copy(): LocationInfo {
        this.assertThread()
        val server = ServerLocationInfo()
        val copy = LocationInfo(server)
        copy.copyFrom(this)
        return copy
    }

    /**
     * Compares by identity, so an equal but distinct station object still counts as a change; only
     * the stationInfo flag of the delta is set.
     */
    fun setStation(stationInfo: WeatherStation?) {
        this.assertThread()
        if (this.station === stationInfo) {
            return
        }
        this.station = stationInfo
        this.getOrCreateDelta().stationInfo = true
    }

    fun getId(): String {
        this.assertThread();
        return this.getServer().getId()
    }

    fun getCountryId(): String = countryIdValue

    fun getCountryValue(): String? = CountryTable.getCountryMap()[getCountryId()]

    /**
     * Non-null only for districts, where it is the location's own name.
     */
    fun getDistrictName(): String? {
        this.assertThread()
        return if (!this.getServer().isDistrict()) null else this.getName()
    }

    /**
     * Gives the same JSON that writeJson fills, without the debug lines that toString appends.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        this.writeJson(map)
        return JsonHelper.serializeElement(JsonObject(map))
    }

    /** For a district this is the parent city's name, otherwise the location's own name. */
    fun getCityName(): String {
        this.assertThread()
        var name = this.getName()
        if (this.getServer().isDistrict()) {
            if (this.parent != null) {
                name = checkNotNull(this.parent).getName()
            }
        }
        return name
    }

    /**
     * Example: a district named B whose parent is named A gives "A, B"; a location that is not a
     * district gives just its name.
     */
    fun getFullName(): String {
        this.assertThread()
        val cityName = this.getCityName()
        val districtName = this.getDistrictName() ?: return cityName
        return cityName + ", " + districtName
    }

    fun getCoordinates(): CopyrightBar {
        this.assertThread();
        return this.getServer().getCoordinates()
    }

    fun getLandscapeId(): String? {
        this.assertThread();
        return this.landscape
    }

    fun getLocationPath(): String {
        this.assertThread();
        return this.getServer().getPath()
    }

    /**
     * Nowcasting always returns one fixed provider id regardless of settings; unknown request ids
     * throw.
     */
    fun getProviderId(requestId: String): String? {
        this.assertThread()
        return when (requestId) {
            "current" -> this.currentProviderId
            "forecast" -> this.forecastProviderId
            "nowcasting" -> "rallelix-nowcasting"
            else -> error("Unexpected requestId=$requestId")
        }
    }

    /**
     * A custom name overrides the server name. clearCustomName restores the server name without
     * marking the delta.
     */
    fun getName(): String {
        this.assertThread()
        return this.customName ?: this.getServer().getName()
    }

    fun setName(name: String) {
        this.assertThread()
        if (this.customName == name) {
            return
        }
        this.customName = name
        this.getOrCreateDelta().includeAll = true
    }

    /**
     * Appends the landscape, the district flag and the denormalized city id after the JSON, for
     * debug output.
     */
    override fun toString(): String {
        this.assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        this.writeJson(map)
        var text = JsonHelper.serializeElement(JsonObject(map)) + "\nlandscapeId=" + this.getLandscapeId()
        text += "\nisDistrict()=" + this.getServer().isDistrict()
        return text + "\ncityId=" + IdUtils.denormalizeIdOrNull(this.getServer().getCityId())
    }

    fun getSeasonId(): String? {
        this.assertThread();
        return this.seasonId
    }

    fun getSourceInfo(): WeatherStation? {
        this.assertThread();
        return this.getServer().getSourceInfo()
    }

    /**
     * Throws IllegalStateException while no server is attached, e.g. for an instance built with a
     * null server before readJson.
     */
    fun getServer(): ServerLocationInfo = this.server ?: error("Required value was null.")

    /**
     * Writes the server object first, then the settings. "auto" is written as the string "true"
     * only when set, and readJson reads it back with JsonHelper.getBoolean. "demo" goes through
     * putBooleanIfChanged with false as the baseline.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        this.assertThread()
        val serverMap = LinkedHashMap<String, JsonElement>()
        JsonHelper.putObject(map, "server", JsonObject(serverMap))
        this.getServer().writeJson(serverMap)
        if (this.isAuto()) {
            JsonHelper.putString(map, "auto", "true")
        }
        check(this.getLandscapeId() != "null") { "myLandscapeId is null string" }
        JsonHelper.putString(map, "name", this.customName)
        JsonHelper.putString(map, "landscape", this.getLandscapeId())
        JsonHelper.putString(map, "currentProviderId", this.currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", this.forecastProviderId)
        JsonHelper.putString(map, "seasonId", this.getSeasonId())
        JsonHelper.putBooleanIfChanged(map, "demo", this.isDemo(), false)
        val stationInfo = this.getStationInfo()
        if (stationInfo != null) {
            val stationMap = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(map, "station", JsonObject(stationMap))
            stationInfo.writeJson(stationMap)
        }
    }

    fun getStationInfo(): WeatherStation? {
        this.assertThread();
        return this.station
    }

    /**
     * A NaN measured value gives 0 instead of a converted timestamp.
     */
    fun getTrackedTimestamp(): Long {
        this.assertThread();
        val calculated = this.getServer().getMeasuredValue()
        return if (calculated.isNaN()) 0L else TimeUtils.toMillis(calculated.toDouble())
    }

    /**
     * Fixed weights by country id; any other country gets 0.01.
     */
    fun getWeightFactor(): Float {
        return when {
            getCountryId() == "2635167" || getCountryId() == "3175395" -> 0.1F
            getCountryId() == "6252001" || getCountryId() == "3017382" -> 0.3F
            getCountryId() == "3562981" -> 0.8F
            else -> 0.01F
        }
    }

    fun getParentOrNull(): LocationInfo? = this.parent

    /** Marks that callers set on the location (e.g. "#global" for one with its own landscape). */
    val tags = HashSet<String>()

    fun addTag(tag: String) {
        tags.add(tag)
    }

    /** Radar maps cover the location's country. */
    val isRadarSupported: Boolean
        get() = LocationUtils.isInRadarCountry(getLocationPath().substringBefore("/"))

    /** In a country of the near abroad: the former Soviet states that isPremiumLocation names. */
    val isAbroad: Boolean
        get() = getLocationPath().substringBefore("/") in NEAR_ABROAD_COUNTRY_IDS

    /** In Ukraine, where the Russian ad networks may not serve: only the primary network is asked. */
    val isRestricted: Boolean
        get() = getLocationPath().substringBefore("/") == "690791"

    companion object {
        private val NEAR_ABROAD_COUNTRY_IDS = setOf(
            "630336", "617790", "1522867", "1512440", "1527747", "1218197", "1220409", "614540", "174982", "587116"
        )


        /**
         * Parse failures are reported with the raw text attached and yield null. Otherwise a new
         * instance without a server is created, and readJson supplies the server.
         */
        fun fromJson(jsonString: String): LocationInfo? {
            val element = try {
                JsonHelper.parseElement(jsonString)
            } catch (exception: Exception) {
                CrashReporter.setStringKey("json", jsonString)
                CrashReporter.recordException(exception)
                return null
            }
            val jsonObject = JsonPrimitives.asJsonObject(element)
            val info = LocationInfo(null, null)
            info.readJson(jsonObject)
            return info
        }

        /**
         * Returns the path before the first '/', e.g. "2017370/abc" gives "2017370"; a path
         * without any '/' throws.
         */
        private fun extractCountryId(info: LocationInfo): String {
            info.assertThread()
            val firstSeparator = info.getLocationPath().indexOf("/")
            if (firstSeparator == -1) {
                error("LocationInfo.getCountryId(), country id missing")
            }
            return info.getLocationPath().substring(0, firstSeparator)
        }

        /**
         * Returns the second path segment, e.g. "A/B/C" gives "B". With fewer than two separators,
         * as in "A/B", it returns null.
         */
        private fun extractDistrictId(info: LocationInfo): String? {
            info.assertThread()
            val firstSeparator = info.getLocationPath().indexOf("/")
            val secondSeparator = if (firstSeparator == -1) -1 else info.getLocationPath().indexOf("/", firstSeparator + 1)
            return if (firstSeparator == -1 || secondSeparator == -1) {
                null
            } else {
                info.getLocationPath().substring(firstSeparator + 1, secondSeparator)
            }
        }

        private fun createTrendTracker(info: LocationInfo): AstroCalc {
            info.assertThread()
            return AstroCalc()
        }

        private fun computeZoneBucket(info: LocationInfo): Int {
            info.assertThread()
            val cityId = IdUtils.normalizeId(info.getCountryId())
            val excluded = DebugPanelController.ids()
            // Both branches yield the same bucket.
            return if (listOf(*excluded).contains(cityId)) 2 else 2
        }
    }

    /**
     * Exposed under the JVM name id for Java callers; same value as getId().
     */
    val id: String
        @JvmName("id") get() = getId()

    /** Where the location is, as its path of places. */
    val location: String
        @JvmName("location") get() = getLocationPath()

    /** The weather digest of the location that is still to be shown. */
    inner class Digest {
        val id: String get() = getId()
        val name: String get() = getName()

        // Clears the outer location's pendingDigest; the wrapper itself holds no state.
        fun discard() {
            pendingDigest = null
        }
    }

    /**
     * Each call creates a new wrapper that reads the outer location live.
     */
    fun digest() = Digest()

    /** Whether this is the user's home location. */
    val isHome: Boolean
        get() = getId() == yo.lib.mp.model.YoModel.locationManager.resolveId(LocationManager.HOME)

    /** The region the location lies in: its parent's name, or null. */
    fun getRegion(): String? = getParentOrNull()?.getName()

    /** Where the location's current weather comes from. */
    val weather: Weather
        get() = Weather()

    /**
     * Reads the outer location's settings at call time rather than copying them.
     */
    inner class Weather {
        fun getProvider(): String? = getProviderId("current")

        /** Whether the weather is reported for the whole district rather than the place. */
        fun isRegion(): Boolean = getServer().isDistrict()
    }
    /**
     * Alias of changeEvent.
     */
    val onChange: EventSignal<Any?>
        get() = changeEvent

    /** In Russia (geonames id 2017370). */
    val isRussia: Boolean
        get() = getCountryId() == "2017370"
}
