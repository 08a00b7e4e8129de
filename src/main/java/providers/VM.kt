/*
 * Keeps the provider rows and station rows as mutable TextSpan objects that the screen renders.
 * read rebuilds their text and highlighting from the location's info, then calls the list-update
 * callback. The screen sets its callbacks through the setters and calls setArguments before
 * reading the lists, because setArguments resolves the location and builds the provider rows.
 * Choosing a provider clears any station. Choosing a station waits in pendingStation until
 * acceptConfirmation or rejectConfirmation is called.
 */
package providers

import androidx.lifecycle.ViewModel
import app.localization.Localizer
import app.location.LocationInfo
import app.location.LocationInfoCache
import components.AppComponents
import events.ActivityResultData
import events.CardLaunchEvent
import events.DialogRequest
import parcel.ParcelableMap
import state.CommentsStatus
import text.markup.SpanType
import text.markup.TextSpan

/**
 * The current-weather settings of a location (its "locationId" argument, else the selected
 * location): the provider the current weather comes from, or the weather station. The stations
 * are those that the location's server info names; the map screen (request 11) picks one too.
 * A station is taken once the user confirms it.
 */
class VM : ViewModel() {
    /** The screen title; each observer gets each new title. */
    class Title(var value: String = "") {
        /**
         * addObserver calls each new observer at once with the current value.
         */
        private val observers = ArrayList<(String) -> Unit>()

        fun addObserver(observer: (String) -> Unit) {
            observers.add(observer)
            observer(value)
        }

        fun removeObserver(observer: (String) -> Unit) {
            observers.remove(observer)
        }
    }

    private val title = Title(Localizer.get("Current weather"))
    private var locationId: String? = null
    private val current = TextSpan(SpanType.TYPE_PROVIDER, "", "")
    /**
     * Maps each provider row to the provider id it stands for. The Default row maps to null, which
     * clears the choice when it is selected. The linked map keeps the rows in insertion order for
     * providers().
     */
    private val providerIds = LinkedHashMap<TextSpan, String?>()
    private val stationHeader = HeaderItem(Localizer.get("Weather stations"))
    private val stations = ArrayList<StationItem>()
    private val emptyState = TextSpan(SpanType.TYPE_NOTE, "", "")
    private var pendingStation: StationItem? = null

    private var onItemClick: ((TextSpan) -> Unit)? = null
    private var onDialogRequest: ((DialogRequest) -> Unit)? = null
    private var onConfirmMessage: ((String) -> Unit)? = null
    private var onOpenUri: ((String) -> Unit)? = null
    private var onLaunchEvent: ((CardLaunchEvent) -> Unit)? = null
    private var onScrollTo: ((TextSpan) -> Unit)? = null
    private var onOpenLicense: (() -> Unit)? = null
    private var onSimpleDialog: ((DialogRequest) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    private var onListUpdate: (() -> Unit)? = null

    fun titleLiveData(): Title = title
    fun setOnItemClick(l: (TextSpan) -> Unit) { onItemClick = l }
    fun setOnDialogRequest(l: (DialogRequest) -> Unit) { onDialogRequest = l }
    fun setOnConfirmMessage(l: (String) -> Unit) { onConfirmMessage = l }
    fun setOnOpenUri(l: (String) -> Unit) { onOpenUri = l }
    fun setOnLaunchEvent(l: (CardLaunchEvent) -> Unit) { onLaunchEvent = l }
    fun setOnScrollTo(l: (TextSpan) -> Unit) { onScrollTo = l }
    fun setOnOpenLicense(l: () -> Unit) { onOpenLicense = l }
    fun setOnSimpleDialog(l: (DialogRequest) -> Unit) { onSimpleDialog = l }
    fun setOnFinish(l: () -> Unit) { onFinish = l }
    fun setOnListUpdate(l: () -> Unit) { onListUpdate = l }

    /**
     * Looked up from the cache on each access. Callers copy it into a local, and every one of them
     * handles a null result.
     */
    private val info: LocationInfo?
        get() = LocationInfoCache.findInfo(locationId)

    fun setArguments(args: ParcelableMap?) {
        val manager = AppComponents.locationManager
        locationId = manager.resolveId(args?.getString("locationId") ?: manager.selectedId)
        // Clearing first keeps a repeated setArguments from adding the rows twice. New row objects
        // are made on each call.
        providerIds.clear()
        providerIds[TextSpan(SpanType.TYPE_PROVIDER, "", Localizer.get("Default"))] = null
        for (id in PROVIDERS) providerIds[TextSpan(SpanType.TYPE_PROVIDER, id, id)] = id
        read()
    }

    /** Reads the location's choice and stations again. */
    private fun read() {
        val info = info
        val providerId = info?.getProviderId(REQUEST_ID)
        val station = info?.getStationInfo()
        // A station comes first in the summary. If a station is named X, the text reads "Current
        // weather: X"; otherwise it shows the provider id, and failing that, Default.
        current.text = Localizer.get("Current weather") + ": " + (station?.name ?: providerId ?: Localizer.get("Default"))
        // Provider rows are highlighted only when no station is set. With no provider id stored,
        // the Default row, whose id is null, matches and is highlighted.
        for ((item, id) in providerIds) item.highlighted = station == null && id == providerId
        stations.clear()
        val serverStation = if (info != null && info.hasServer()) info.getServer().sourceInfo else null
        // The chosen station and the server's source station are combined. distinctBy keeps the
        // first of any two with the same id, so the chosen station's entry is the one kept.
        val candidates = listOfNotNull(station, serverStation)
        for (s in candidates.distinctBy { it.id }) {
            val item = StationItem(s, s.name ?: s.displayId() ?: "")
            item.highlighted = station != null && station.id == s.id
            stations.add(item)
        }
        emptyState.text = if (stations.isEmpty()) Localizer.get("No weather stations nearby") else Localizer.get("Pick a station on the map")
        onListUpdate?.invoke()
    }

    fun currentProvider(): TextSpan = current
    fun providers(): List<TextSpan> = providerIds.keys.toList()
    fun stationHeader(): TextSpan = stationHeader
    fun stations(): List<StationItem> = stations
    fun emptyStateItem(): TextSpan = emptyState
    fun progressStatus(): CommentsStatus = CommentsStatus.DEFAULT

    /**
     * The station is cleared before the provider is set, because read shows a station ahead of any
     * provider. apply commits both changes before read refreshes the rows.
     */
    fun selectProvider(item: TextSpan) {
        val info = info ?: return
        info.setStation(null)
        info.setProviderId(REQUEST_ID, providerIds[item])
        info.apply()
        read()
        onScrollTo?.invoke(current)
    }

    /** A station is asked about first; acceptConfirmation takes it. */
    fun pickStation(item: StationItem) {
        pendingStation = item
        onConfirmMessage?.invoke(Localizer.get("Use weather station {0}?").replace("{0}", item.text.toString()))
    }

    fun selectStation(item: StationItem) = pickStation(item)

    fun acceptConfirmation() {
        // pendingStation is cleared before the info check, so a confirmation is used up even when
        // the location has no info.
        val item = pendingStation ?: return
        pendingStation = null
        val info = info ?: return
        info.setStation(item.station)
        info.apply()
        read()
    }

    fun rejectConfirmation() {
        pendingStation = null
    }

    /** A station's action shows it on the stations map. */
    fun onStationAction(item: StationItem) = openMap(item.station.id)

    fun headerClicked() = openMap(null)

    /**
     * Does nothing until setArguments has resolved a location id. The header passes a null
     * stationId.
     */
    private fun openMap(stationId: String?) {
        val id = locationId ?: return
        val event = CardLaunchEvent()
        event.requestCode = REQUEST_MAP
        event.args = ParcelableMap(mapOf("locationId" to id, "stationId" to stationId))
        onLaunchEvent?.invoke(event)
    }

    fun requestRefresh() = read()

    /** The stations come in one piece from the location's info: there is no further page. */
    fun loadMore() {
    }

    fun handleActivityResult(result: ActivityResultData) {
        if (result.requestCode != REQUEST_MAP) return
        // A station id returned by the map is used only if it is already in the list. It then
        // still goes through confirmation in pickStation.
        val stationId = result.data.getString("stationId") ?: return
        stations.firstOrNull { it.station.id == stationId }?.let { pickStation(it) }
    }

    fun handleBackPress(): Boolean = false

    private companion object {
        const val REQUEST_ID = "current"
        /**
         * The request code that handleActivityResult matches to recognise the map's answer.
         */
        const val REQUEST_MAP = 11

        /** The current-weather providers that the locations of the app name. */
        val PROVIDERS = listOf("metar")
    }
}
