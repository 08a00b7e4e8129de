/*
 * Hosts the location search screen. It inflates the default or a custom layout, sends
 * LocationSearchView's user events to LocationSearchPresenter, and renders the presenter's live
 * values back into the view. The argument bundle written by the companion factories chooses the
 * mode. onCreate configures the presenter before onViewCreated attaches the view, subscribes every
 * stream, restores saved state and only then calls onViewReady. Deletions show an undo snackbar, a
 * properties activity result can refresh the list, and onDestroyView tears down the presenter, the
 * results popup and the view in turn.
 */
package yo.location.ui.mp.search

import access.LandscapeStorageAccess
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import app.ui.AnimationHelper
import base.R
import base.Task
import events.CardLaunchEvent
import com.google.android.material.snackbar.Snackbar
import geometry.DebugFlags
import app.ui.location.LocationEditState
import config.AppFlags
import base.BaseFragment
import lists.SwipeCallback
import app.localization.Localizer
import app.location.LocationManager
import app.logging.Logger as Log
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.EventListeners
import rs.core.event.EventQueue
import rs.core.logInfo
import app.storage.LandscapeStorage2
import app.android.BundleToMap
import utils.DeviceUtils
import app.android.DimensionUtils
import app.android.MapToBundle
import utils.VoiceSupport
import widgets.TestButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView
import common.R as CommonR

class LocationSearchFragment : BaseFragment() {
    /**
     * Reset when the fragment turns to portrait on a non-dual-pane layout, and disposed in
     * onDestroyView.
     */
    val resetEvent: EventQueue = EventQueue()
    /**
     * Drag reordering is enabled from API 23 (M) and swiping from API 30 (R); both are fixed at
     * construction, before any view exists.
     */
    val presenter = LocationSearchPresenter().apply {
        this.dragEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        swipeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Evaluates to 0 when there are no arguments or no "custom_layout" key, and doCreateView then
     * falls back to the default layout; only createPickerMode writes this key.
     */
    private val customLayoutId: Int
        get() {
            return arguments?.getInt("custom_layout", 0) ?: 0
        }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private var snackbar: Snackbar? = null
    /**
     * Last seen configuration orientation, recorded on each ACTION_DOWN and at the end of
     * onConfigurationChanged; until then it stays 0, so the first configuration change always
     * compares as different.
     */
    private var orientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var swipeCallback: SwipeCallback? = null
    private lateinit var rootView: View
    /**
     * Reused buffer that getGlobalVisibleRect fills on every touch, so no Rect is allocated per
     * event.
     */
    private val visibleRect: Rect = Rect()
    private val resultHandler = TestButton()
    /**
     * Mirrors the search view's keyboard state; it is written to UiOptions when the presenter's
     * keyboardVisible event fires and read back from there on the next onViewCreated.
     */
    private var keyboardVisible: Boolean = false
    /**
     * Looked up on every access, so it is usable only after doCreateView has assigned rootView.
     */
    private val searchView: LocationSearchView
        get() = rootView.findViewById(R.id.searchView)

    private val contentView: View
        get() = rootView.findViewById(R.id.content)

    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") == true



    init {
        logTag = "LocationSearchFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(logTag, "doCreateView")

        rootView = inflater.inflate(if (customLayoutId > 0) customLayoutId else R.layout.location_search_fragment, container, false)
        return rootView
    }

    /**
     * Task.start leads to execute, which calls presenter.close.
     */
    private fun openCloseTask() = CloseSearchTask(requireActivity()).start()

    private fun handleEvent(event: CardLaunchEvent) {
        if (event.type == 11) {
            DebugFlags.showDebugInfo(requireActivity())
        }
        // The event type doubles as the request code, so onActivityResult can match the reply; the
        // event's args map is converted to extras, and a null args throws here.
        if (event.type == LocationSearchPresenter.PROPERTIES) {
            val intent = android.content.Intent(requireContext(), yo.location.ui.mp.properties.LocationPropertiesActivity::class.java)
            @Suppress("DEPRECATION") startActivityForResult(intent.putExtras(MapToBundle.toBundle(event.args!!.map)), event.type)
        }
    }

    /** The properties' result: a rename or a new home shows in the list. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // Returns early when there is no data, no extras, or the request code is not PROPERTIES;
        // otherwise the extras are parsed into a LocationEditState.
        val state = data?.extras?.takeIf { requestCode == LocationSearchPresenter.PROPERTIES }?.let { parseLocationResult(it) } ?: return
        if (state.renamed || state.homeChanged) presenter.refresh()
    }

    private val isPersonalAdsEnabled: Boolean
        get() = arguments?.getBoolean("personal_ads_enabled") ?: false

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    /**
     * Attached to rootView, it dismisses the search when a press lands below the search view's
     * visible area.
     */
    private val touchListener = object : View.OnTouchListener {
        private fun isTouchOutside(event: MotionEvent): Boolean {
            // Below Android Q, any press under the visible bottom counts as outside, with no edge
            // exclusion.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (event.rawY > visibleRect.bottom) {
                    return true
                }
            }
            // Presses within 48dp of the left or right screen edge are excluded. With a 144 px
            // margin on a 1080 px wide screen, a press below the rect at x=100 is not outside,
            // while one at x=500 is.
            val margin = DimensionUtils.dpToPx(activity, 48)
            val activity = checkNotNull(activity)
            val screenSize = DebugFlags.screenSize(activity)
            val frontSide = event.rawX < margin || event.rawX > screenSize.x - margin
            return event.rawY > visibleRect.bottom && !frontSide
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // When the search view has no visible area, the touch is passed on untouched.
            if (searchView.getGlobalVisibleRect(visibleRect).not()) return false
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                orientation = resources.configuration.orientation
                val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                val isTouchOutside = isTouchOutside(motionEvent)
                // On a large screen in landscape, and on TV, any ACTION_DOWN reaching the root
                // dismisses the search, whatever its position.
                if (isTouchOutside || (AppFlags.isLargeScreen() && isLandscape) || AppFlags.isTv()) {
                    presenter.dismissSearch()
                    return true
                }
            }
            return false
        }
    }

    private fun scrollToItem(index: Int) {
        searchView.scrollTo(index)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(logTag, "onViewCreated")
        if (DeviceUtils.isTablet(requireContext())) {
            // On tablets, the root is padded at top and bottom by the system bar and cutout
            // insets, keeping its horizontal padding; the insets are returned so children still
            // receive them.
            ViewCompat.setOnApplyWindowInsetsListener(view) { _: View?, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                view.setPadding(view.paddingLeft, insets.top, view.paddingRight, insets.bottom)
                windowInsets
            }
        }
        // In dual-pane or landscape layouts, the search view is fixed at 420dp wide instead of its
        // layout width.
        if (resources.getBoolean(CommonR.bool.dual_pane) || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DimensionUtils.dpToPx(context, 420)
            searchView.layoutParams = layoutParams
        }
        rootView.setOnTouchListener(touchListener)
        val searchViewCallback = searchView

        searchView.personalizedAdsEnabled = isPersonalAdsEnabled
        // Guards against attaching the presenter twice when the view is already attached.
        if (searchView.isAttached.not()) {
            searchViewCallback.attach(presenter)
        }

        searchView.keyboardVisibleLive().observe { keyboardVisible = it }

        searchView.clearEvent.observe { presenter.handleBackOrClear() }

        searchView.textEvent.observe { presenter.textEntered(it) }

        searchView.submitEvent.observe { presenter.submitSearch() }

        searchView.voiceEvent.observe { presenter.startVoiceInput() }

        val context = requireContext()
        val isVoiceAvailable = VoiceSupport.isVoiceAvailable(context)

        val itemCallback = searchViewCallback.getSearchViewItemCallback()
        itemCallback.clickEvent.observe { presenter.clickItem(it as LocationListItem) }

        // The one-shot results subscription is registered before presenter.select runs, so the
        // results that select produces reach the popup. Choosing an entry there goes to
        // presenter.chooseItem, and when the popup completes, the list scrolls back to the
        // selected item.
        itemCallback.selectEvent.observe { event ->
            presenter.searchResults().observeOnce { results ->
                val activity = requireActivity()
                // track closing of the results
                resultHandler.completion().observeOnce {
                    // indexOf gives -1 when the item has left the list; takeIf turns that into
                    // null, so no scroll happens.
                    val index = (presenter.itemsLive().currentValue as List<*>).indexOf(event.item).takeIf { it >= 0 }
                    if (index != null) {
                        searchView.scrollTo(index)
                    }
                }
                resultHandler.show(activity, event.anchor, results)
                resultHandler.results.addListener(EventListeners.of { index ->
                    presenter.chooseItem(index, event.item as LocationListItem)
                })
            }
            presenter.select(event.item as LocationListItem)
        }
        itemCallback.longPressEvent.observe { presenter.onLongPress(it) }
        itemCallback.deleteEvent.observe { presenter.deleteItem(it) }
        itemCallback.pinEvent.observe {
                presenter.pinItem(it)
        }
        searchViewCallback.refreshEvent.observe {
            presenter.refresh()
        }

        searchView.setVoiceEnabled(isVoiceAvailable)
        swipeCallback = SwipeCallback()
        val itemTouchHelper: ItemTouchHelper = ItemTouchHelper(swipeCallback!!)
        this.itemTouchHelper = itemTouchHelper

        // Adapter positions are converted with presenter.toListIndex before the move reaches the
        // presenter.
        swipeCallback!!.setMoveListener{
            from: Int, to: Int ->
                presenter.moveItem(presenter.toListIndex(from), presenter.toListIndex(to))
        }
        swipeCallback?.setSwipeListener { position: Int ->
            val items = presenter.itemsLive().currentValue as List<*>
            Log.d(logTag, "onItemSwipe: list items=${presenter.itemsLive().currentValue}")
            // A position past the last list item records the search state ordinal, the view's item
            // count and the list size as crash-report keys; the swipe is still forwarded.
            if (position > (items.size - 1)) {
                val reporter = CrashReporter
                reporter.setIntKey("searchState", (presenter.stateLive().currentValue as LocationSearchPresenter.SearchState).ordinal)
                reporter.setIntKey("searchViewItemsCount", searchView.getItemCount())
                reporter.setIntKey("listItemCount", (presenter.itemsLive().currentValue as List<*>).size)
            }
            presenter.swipeItem(position)
        }
        searchViewCallback.setItemTouchHelper(itemTouchHelper)

        // Stores the fragment's latest keyboard state globally, so the value survives view
        // recreation and is read back further down.
        presenter.keyboardVisible.observe { _ -> UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible }

        presenter.itemsLive().observe { items -> searchView.setList(items) }
        presenter.selectedIndexLive().observe { index -> searchView.setSelectedIndex(index) }
        presenter.scrollPositionLive().observe { index -> scrollToItem(index) }
        presenter.searchSelectionLive().observe { index ->
            searchView.setSearchSelection(index)
        }
        presenter.selectionRangeLive().observe { range -> searchView.setSelectionRange(range[0], range[1]) }
        presenter.stateLive().observe { state -> searchView.setState(state) }
        presenter.locationState().location().observe { location -> searchView.setLocation(location) }
        presenter.editorHintLive().observe { value -> searchView.setEditorHint(value) }
        presenter.queryLive().observe { query -> searchView.setQuery(query) }
        presenter.searchTextLive().observe { text -> searchView.setSearchText(text) }
        presenter.hintLive().observe { hint -> searchView.setHint(hint) }
        presenter.clearQueryEvent().observe { searchView.clearQuery() }
        presenter.clearSearchEvent().observe { searchView.clearSearch() }
        presenter.loadingEvent().observe { searchView.setLoading(true) }
        presenter.events.observe { event: CardLaunchEvent ->
            handleEvent(event)
        }

        presenter.closeEvent().observe { openCloseTask() }
        presenter.textLive().observe { text -> searchView.setText(text) }
        presenter.setUndoListener { index: Int, location: LocationListItem -> this.showSnackbar(index, location) }

        // Seeded from UiOptions and handed to the presenter before state restore and onViewReady.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        presenter.setKeyboardVisible(keyboardVisible)

        // Saved state is restored before onViewReady, so the presenter starts from the restored
        // values.
        if (savedInstanceState != null) {
            presenter.restoreState(BundleToMap.toMap(savedInstanceState))
        }
        presenter.onViewReady()

        searchView.setReady(true)
        // With the keyboard already up, the search is cleared once the view is ready.
        if (keyboardVisible) {
            searchView.clearSearch()
        }
        // When opened for the initial home search without geolocation available, the view is put
        // straight into this state, overriding whatever onViewReady set.
        if (isInitialHomeSearch && !locationManager.isGeoLocationAvailable()) {
            // set the search view to the initial home search state
            searchView.setState(LocationSearchPresenter.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }

        rootView.setVisibility(View.VISIBLE)

        // The content slides open over 300 ms after the root is made visible.
        val helper = AnimationHelper(contentView)
        helper.setSlideDuration(300L)
        helper.expand()
    }

    override fun isNavigationHidden(): Boolean {
        return false
    }

    override fun onBackPressed(): Boolean {
        return presenter.handleBackOrClear()
    }

    /**
     * The presenter is shut down first, then the results popup, the touch listener, the view and
     * resetEvent, and only then the base class.
     */
    override fun onDestroyView() {
        Log.d(logTag, "onDestroyView")
        presenter.onDestroyView()
        presenter.destroy()
        resultHandler.release()
        rootView.setOnTouchListener(null)
        searchView.release()
        resetEvent.dispose()
        super.onDestroyView()
    }

    /**
     * Only a change to portrait fires resetEvent; landscape is handled by the width change in
     * onConfigurationChanged.
     */
    private fun onOrientationChanged(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                logInfo(logTag, "onOrientationChangedTo: $orientation reopening search")
                resetEvent.reset()
            }
        }
    }

    /**
     * Dual-pane layouts skip all of this. The search view is widened to 420dp only on a change
     * into landscape and is not narrowed again, and the stored orientation is updated in every
     * case.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val dual = resources.getBoolean(CommonR.bool.dual_pane)
        val orientation = resources.configuration.orientation
        if (!dual) {
            val orientationChanged = this.orientation != orientation
            if (orientationChanged) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    val layoutParams = searchView.layoutParams
                    layoutParams.width = DimensionUtils.dpToPx(context, 420)
                    searchView.layoutParams = layoutParams
                }

                onOrientationChanged(orientation)
            }
        }
        this.orientation = orientation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.setStorageAccess(LandscapeStorageAccess(requireActivity(), LandscapeStorage2.permissionPolicy))
        Log.d(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        presenter.setInitialHomeSearch(isInitialHomeSearch)
        presenter.setPickerMode(isPickerMode)
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    /**
     * The presenter writes its state into an insertion-ordered map, which is copied into the
     * bundle that onViewCreated later restores from.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val map: MutableMap<String, Any> = LinkedHashMap()
        presenter.saveState(map)
        MapToBundle.fill(map, outState)
    }

    /**
     * Any snackbar and the results popup are closed when the fragment stops, so neither outlives
     * the visible screen.
     */
    override fun onStop() {
        snackbar?.dismiss()
        snackbar = null
        resultHandler.stop()
        super.onStop()
    }

    /**
     * Only one undo snackbar exists at a time: the previous one is dismissed before the deleted
     * item's position is selected and loading is shown.
     */
    private fun showSnackbar(index: Int, location: LocationListItem) {
        val previousVisible = snackbar != null
        snackbar?.dismiss()
        snackbar = null

        Log.d(logTag, "showSnackbar: ${location.describe()}, previous visible $previousVisible")

        searchView.setSearchSelection(index)
        val keyboardVisible = searchView.keyboardVisibleLive().value as Boolean
        searchView.setLoading(true)
        this.keyboardVisible = keyboardVisible

        fun undoAction(position: Int, locationItem: LocationListItem, v: View) {
            presenter.undoDelete(position, locationItem)
        }

        // Clears the snackbar field on dismissal; DISMISS_EVENT_ACTION means Undo was pressed, and
        // that case returns at once.
        val callback = object : Snackbar.Callback() {
            override fun onDismissed(view: Snackbar, event: Int) {
                val cancelled = event == Snackbar.Callback.DISMISS_EVENT_ACTION
                Log.d(logTag, "showSnackbar: dismiss for ${location.describe()}, cancelled $cancelled, event=$event")
                snackbar = null

                if (cancelled) return

                if (handled) return
                handled = true
            }

            // The field is pointed at the shown instance so the next call or onStop can dismiss
            // it.
            override fun onShown(view: Snackbar) {
                Log.d(logTag, "showSnackbar: shown ${location.describe()}")
                snackbar = view
            }

            var handled = false

        }
        val snackbar = Snackbar.make(
            searchView,
            Localizer.localize("Delete"), Snackbar.LENGTH_SHORT
        )
        // Undo restores the item at the index it was deleted from.
        snackbar.setAction(Localizer.localize("Undo")) { view -> undoAction(index, location, view) }
        snackbar.addCallback(callback)
        snackbar.show()
        this.snackbar = snackbar
    }

    /**
     * Inner class, so execute reaches this fragment's presenter.
     */
    inner class CloseSearchTask(activity: FragmentActivity) : Task(activity) {
        override fun execute() {
            presenter.close()
        }
    }

    companion object {
        /**
         * Normal search mode, with the home-search and personalized-ads flags stored as arguments.
         */
        fun createSearch(isInitialHomeSearch: Boolean, personalizedAdsEnabled: Boolean): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean("initial_home_search", isInitialHomeSearch)
            arguments.putBoolean("personal_ads_enabled", personalizedAdsEnabled)
            return LocationSearchFragment().apply { setArguments(arguments) }
        }

        /**
         * Picker mode also swaps in the picker layout through the custom_layout argument.
         */
        fun createPickerMode(): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean("is_picker_mode", true)
            arguments.putInt("custom_layout", R.layout.location_search_fragment_picker_mode)
            return LocationSearchFragment().apply { setArguments(arguments) }
        }

        /**
         * Parse result received from LocationSearchFragment
         * @param bundle result bundle
         * @return result state object
         */
        fun parseLocationResult(bundle: Bundle): LocationEditState = LocationEditState().apply {
            id = BundleToMap.getString(bundle, "extra_location_id")
            // Both flags default to false when absent, and onActivityResult refreshes the list
            // when either is true.
            homeChanged = bundle.getBoolean("exta_location_changed", false)
            renamed = bundle.getBoolean("extra_location_renamed", false)
        }
    }

}
