/*
 * Shows the current-weather settings screen: a list with the current provider, the other providers
 * and, depending on load status, the stations or a loading, empty or error row. The VM drives the
 * screen through callbacks registered in doCreate, such as list updates, dialogs, URIs, scrolling,
 * map launches and finishing. Adapter clicks come back here, are turned from list positions into
 * provider or station indexes, and go to the VM. refreshList rebuilds the adapter's backing list
 * from VM state and rebinds it. The VM and adapter must exist before the first refreshList, which
 * doCreate calls last.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.Dialogs
import app.ProviderItemAdapter
import app.R
import base.BaseActivity
import app.android.BundleToMap
import app.android.MapToBundle
import bootstrap.Bootstrap
import parcel.ParcelableMap
import events.ActivityResultData
import events.CardLaunchEvent
import state.CommentsStatus
import events.DialogRequest
import app.localization.Localizer
import providers.ErrorItem
import providers.HeaderItem
import providers.ItemType
import providers.StationItem
import text.markup.TextSpan
import providers.VM
import app.reporting.Crashlytics
import results.ActivityResults
import app.ui.openUriExternal
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : BaseActivity(YoModel.buildAsyncAccess()) {
    /**
     * Casts on every read, so it throws if read before doCreate attaches the adapter.
     */
    private val providerAdapter: ProviderItemAdapter get() = recyclerView.adapter as ProviderItemAdapter
    /**
     * Looked up on each access, so it needs the content view set in doCreate.
     */
    private val recyclerView: RecyclerView get() = findViewById(R.id.recycler_view)
    private lateinit var viewModel: VM
    /**
     * License state captured in doCreate; onStart compares against it to detect a change while the
     * screen was away.
     */
    private var lastUnlimited = false
    /**
     * Kept in a field so doDestroy can remove the same instance it added.
     */
    private val titleObserver: (String) -> Unit = { text -> setTitleText(this, text) }

    private fun navigateUp(activity: CurrentWeatherSettingsActivity, view: View) {
        activity.onBackPressed()
    }

    private fun onItemClick(activity: CurrentWeatherSettingsActivity, item: TextSpan) {
        activity.providerAdapter.selectItem(item)
    }

    private fun finishScreen(activity: CurrentWeatherSettingsActivity) {
        activity.finish()
    }

    // Positions after the provider header map to providers first, then to stations after the station header.
    private fun handleProviderSelected(adapter: ProviderItemAdapter, activity: CurrentWeatherSettingsActivity, position: Int) {
        // Offsets are counted from the row after the current provider, which refreshList puts at
        // index 0 and follows with the providers. With the current provider at 0 and three
        // providers, position 2 gives index 1, so providers()[1] is selected.
        val current = activity.viewModel.currentProvider() ?: error("Required value was null.")
        val providerOrStationPosition =
            position - (adapter.positionOf(current) + 1)
        if (providerOrStationPosition < activity.viewModel.providers().size) {
            activity.viewModel.selectProvider(activity.viewModel.providers()[providerOrStationPosition])
        } else {
            val header = activity.viewModel.stationHeader() ?: error("Required value was null.")
            val stationPosition =
                position - (adapter.positionOf(header) + 1)
            if (stationPosition < activity.viewModel.stations().size) {
                activity.viewModel.selectStation(activity.viewModel.stations()[stationPosition])
            }
        }
    }

    /**
     * Turns an adapter position into an index in stations() counted from the row after the station
     * header. With the header at 4, position 6 picks stations()[1]. A missing header is reported
     * and the click dropped. A negative or too-large index throws.
     */
    private fun handleStationSelected(adapter: ProviderItemAdapter, activity: CurrentWeatherSettingsActivity, position: Int) {
        val header = activity.viewModel.stationHeader() ?: error("Required value was null.")
        val stationHeaderPosition = adapter.positionOf(header)
        // refreshList adds no header in the PROGRESS or ERROR state or when there are no stations,
        // so the header can be absent from the list.
        if (stationHeaderPosition == -1) {
            Crashlytics.recordException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
            return
        }
        val stationPosition = position - (stationHeaderPosition + 1)
        if (stationPosition < 0) error("Unexpected stationPosition = $stationPosition")
        if (stationPosition > activity.viewModel.stations().size - 1) {
            // Sizes and positions are set as keys before the throw so the crash report carries
            // them.
            Crashlytics.setIntKey("stationItems.size", activity.viewModel.stations().size)
            Crashlytics.setIntKey("stationHeaderPosition", stationHeaderPosition)
            Crashlytics.setIntKey("globalPosition", position)
            throw IllegalStateException("position > stationItems.size - 1")
        }
        val station = activity.viewModel.stations()[stationPosition]
        activity.viewModel.pickStation(station)
    }

    private fun handleItemAction(activity: CurrentWeatherSettingsActivity, item: TextSpan) {
        // Only station actions reach the VM; actions on any other item type are ignored.
        if (item is StationItem) {
            activity.viewModel.onStationAction(item)
        }
    }

    private fun refreshData(activity: CurrentWeatherSettingsActivity) {
        activity.viewModel.requestRefresh()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun loadMore(activity: CurrentWeatherSettingsActivity, position: Int) {
        activity.viewModel.loadMore()
    }

    private fun handleHeaderClick(activity: CurrentWeatherSettingsActivity, item: HeaderItem) {
        activity.viewModel.headerClicked()
    }

    private fun handleListUpdate(activity: CurrentWeatherSettingsActivity) {
        activity.refreshList()
    }

    private fun handleDialogRequest(activity: CurrentWeatherSettingsActivity, state: DialogRequest) {
        activity.showDialogRequest(state)
    }

    private fun handleConfirmMessage(activity: CurrentWeatherSettingsActivity, message: String) {
        activity.showConfirmDialog(message)
    }

    private fun handleOpenUri(activity: CurrentWeatherSettingsActivity, it: String) {
        val uri = Uri.parse(it)
        activity.openUriExternal(uri)
    }

    private fun handleLaunchEvent(activity: CurrentWeatherSettingsActivity, it: CardLaunchEvent) {
        activity.launchStationsMap(it)
    }

    private fun handleScrollTo(activity: CurrentWeatherSettingsActivity, it: TextSpan) {
        activity.scrollToItem(it)
    }

    private fun handleOpenLicense(activity: CurrentWeatherSettingsActivity) {
        Dialogs.showLicenseDialog(activity)
    }

    private fun handleSimpleDialog(activity: CurrentWeatherSettingsActivity, request: DialogRequest) {
        Dialogs.showSimpleDialog(activity, request.message) {
            request.positiveAction?.invoke()
        }
    }

    private fun launchStationsMap(event: CardLaunchEvent) {
        // Events with any other request code are dropped. The map screen is started only when args
        // are present and convert to a bundle; otherwise nothing happens.
        if (event.requestCode == 11) {
            val intent = Intent(this, StationsMapActivity::class.java)
            event.args?.toMap()?.let { map -> MapToBundle.toBundle(map) }?.let { bundle ->
                intent.putExtras(bundle)
                startActivityForResult(intent, event.requestCode)
            }
        }
    }

    private fun setTitleText(activity: CurrentWeatherSettingsActivity, s1: String) {
        activity.title = s1
    }

    private fun scrollToItem(item: TextSpan) {
        // A negative position means the item is not in the list, so nothing scrolls. Offset 0 puts
        // the row at the top of the view.
        val position = providerAdapter.positionOf(item)
        if (position < 0) return
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun showDialogRequest(state: DialogRequest) {
        // Each button runs its optional action; a null action only dismisses the dialog.
        Dialogs.showDialog(this, state.message, { state.positiveAction?.invoke() }, { state.negativeAction?.invoke() },
                { state.neutralAction?.invoke() })
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // The answer goes back to the VM as acceptConfirmation or rejectConfirmation.
        builder.setPositiveButton(Localizer.get("Yes")) { dialog, which -> confirmYes(this, dialog, which) }
        builder.setNegativeButton(Localizer.get("No")) { dialog, which -> confirmNo(this, dialog, which) }
        builder.create().show()
    }

    private fun confirmYes(activity: CurrentWeatherSettingsActivity, dialog: DialogInterface, which: Int) {
        activity.viewModel.acceptConfirmation()
    }

    private fun confirmNo(activity: CurrentWeatherSettingsActivity, dialog: DialogInterface, which: Int) {
        activity.viewModel.rejectConfirmation()
    }

    /**
     * Rebuilds the adapter's list in place. It always starts with the current provider and the
     * providers. PROGRESS appends one loading row and hides the stations. ERROR appends the
     * stations without a header, then the empty-state item and a retry row. Otherwise it appends
     * only the empty-state item when there are no stations, or else the header, the stations and
     * the empty-state item. With one provider and two stations in the normal state, the list is
     * current, provider, header, two stations and empty-state, seven rows with the header at index
     * 2.
     */
    private fun refreshList() {
        Bootstrap.initialize()
        val status = viewModel.progressStatus()
        val list = providerAdapter.items()
        list.clear()
        list.add(viewModel.currentProvider())
        list.addAll(viewModel.providers())
        val stations = viewModel.stations()
        if (status == CommentsStatus.PROGRESS) {
            list.add(TextSpan(ItemType.TYPE_LOADING))
        } else if (status == CommentsStatus.ERROR) {
            list.addAll(stations)
            list.add(viewModel.emptyStateItem())
            list.add(ErrorItem(Localizer.get("Retry"), Localizer.get("Error")))
        } else {
            if (viewModel.stations().isEmpty()) {
                list.add(viewModel.emptyStateItem())
            } else {
                list.add(viewModel.stationHeader())
                list.addAll(stations)
                list.add(viewModel.emptyStateItem())
            }
        }
        // The whole list was replaced, so every row is rebound rather than individual changes
        // being posted.
        providerAdapter.notifyDataSetChanged()
    }

    /**
     * The VM must be obtained before its callbacks are set, and the adapter attached before
     * refreshList reads providerAdapter. The list-update callback is registered only after
     * setArguments; the final refreshList builds the first list directly.
     */
    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_current_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> navigateUp(this, view) }
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        lastUnlimited = YoModel.licenseManager.isUnlimited
        viewModel = ViewModelProviders.of(this).get(VM::class.java)
        viewModel.titleLiveData().addObserver(titleObserver)
        viewModel.setOnItemClick { item -> onItemClick(this, item) }
        viewModel.setOnDialogRequest { state -> handleDialogRequest(this, state) }
        viewModel.setOnConfirmMessage { message -> handleConfirmMessage(this, message) }
        viewModel.setOnOpenUri { uri -> handleOpenUri(this, uri) }
        viewModel.setOnLaunchEvent { event -> handleLaunchEvent(this, event) }
        viewModel.setOnScrollTo { item -> handleScrollTo(this, item) }
        viewModel.setOnOpenLicense { handleOpenLicense(this) }
        viewModel.setOnSimpleDialog { request -> handleSimpleDialog(this, request) }
        viewModel.setOnFinish { finishScreen(this) }
        val recyclerView = recyclerView
        // Orientation 1 is vertical, not reversed.
        recyclerView.setLayoutManager(LinearLayoutManager(this, 1, false))
        val adapter = ProviderItemAdapter()
        adapter.onProviderSelected = { position -> handleProviderSelected(adapter, this, position) }
        adapter.setOnStationClick { position -> handleStationSelected(adapter, this, position) }
        adapter.setOnItemAction { item -> handleItemAction(this, item) }
        adapter.setOnRefresh { refreshData(this) }
        adapter.setOnLoadMore { position -> loadMore(this, position) }
        adapter.setOnHeaderClick { item -> handleHeaderClick(this, item) }
        recyclerView.setAdapter(adapter)
        val extras = intent.extras
        // Launch extras are passed on as a map, or null when the screen was started without
        // extras.
        viewModel.setArguments(if (extras != null) ParcelableMap(BundleToMap.toMap(extras)) else null)
        viewModel.setOnListUpdate { handleListUpdate(this) }
        refreshList()
    }

    /**
     * Clears the items without notifying the adapter, so this is only for teardown.
     */
    override fun doDestroy() {
        viewModel.titleLiveData().removeObserver(titleObserver)
        providerAdapter.items().clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results are dropped entirely, and the super call is skipped for them as well.
        if (resultCode != Activity.RESULT_OK) return
        val event = ActivityResultData(requestCode, resultCode)
        // The returned intent is attached to the event before the VM sees it.
        ActivityResults.attachIntent(event, data)
        viewModel.handleActivityResult(event)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The VM can consume the press. Toolbar up navigation also passes through here because
        // navigateUp calls onBackPressed.
        if (viewModel.handleBackPress()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Nothing is checked until the base activity reports ready.
        if (!isReady()) return
        // Rebind the list when the license state changed while the screen was away.
        val model = YoModel
        // Only rebinds the existing rows; the items are not rebuilt, so the rows redraw with the
        // new license state.
        if (lastUnlimited != model.licenseManager.isUnlimited) {
            lastUnlimited = model.licenseManager.isUnlimited
            providerAdapter.notifyDataSetChanged()
        }
    }
}
