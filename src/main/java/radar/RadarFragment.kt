/*
 * Shows a weather radar map with a time line of radar frames, a precipitation legend, weather
 * cells and an optional banner. onCreate reads the arguments that buildArgs writes and works out
 * the location, location category, API version and base URL. onViewCreated builds the legend, time
 * controls and weather cells controller, and creates the map. When the map reports ready, initMap
 * builds a TileOverlayController whose events drive the seek bar, time badge, spinner and play
 * button, while updateTimeBarState combines tile and weather status. onDestroyView releases
 * everything and sets destroyed, which late callbacks check before touching views.
 */
package radar

import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.ui.AnimationHelper
import base.BaseFragment
import checks.Asserts
import rallelix.radar.CachedAuth as AuthProvider
import rallelix.radar.RadarAuthenticator
import rallelix.radar.RallelixWebClient as RadarWebClient
import config.RadarSettings
import geometry.DebugFlags
import features.AppFlags
import features.PermissionChecker
import oc.AppHost
import layer.TileLayer
import app.localization.Localizer
import app.location.LocationController
import app.location.LocationInfoCache as LocationStore
import app.logging.Logger
import map.GeoPoint
import map.MapProjection
import map.MarkerOptions
import map.ScreenPoint
import map.YoMap
import overlay.LocationCategory
import overlay.LocationCategoryResolver
import overlay.TileOverlayController
import overlay.TileSource
import overlay.TileState
import projection.TileGeometry
import provider.TileOverlayFactory
import app.reporting.Crashlytics as CrashReporter
import res.RadarBool
import res.RadarColor
import res.RadarDimen
import res.RadarIcons
import res.RadarStyle
import rs.core.p
import pe.SignInClientFactory
import state.CommentsStatus
import status.LoadState
import strings.KeyValueBuilder
import tile.TileStatus
import app.time.TimeUtils
import timeline.TimeLineValue
import utils.BundleUtils
import app.android.DimensionUtils
import utils.DrawableLoader
import views.ProgressStyler
import views.ViewUtils
import weather.WeatherCellsController
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Fragment whose fields mostly hold views and controllers created in onViewCreated or initMap, so
 * lifecycle methods test isInitialized before using them.
 */
class RadarFragment : BaseFragment() {

    init {
        // Not retained, so a rotation builds a new instance that picks portrait or landscape views
        // again.
        setRetainInstance(false)
        setLogTag("RadarFragment")
    }

    private lateinit var map: YoMap
    private lateinit var mapProjection: MapProjection
    /**
     * Set true at the end of map setup in initMap and false in onDestroyView; onStart asks the map
     * to create itself only while this is false.
     */
    private var mapReady: Boolean = false
    /**
     * Either the id passed in the arguments or the home location id; initWeatherCells selects it
     * on the location controller.
     */
    private lateinit var resolvedLocationId: String
    /**
     * Camera target and marker position for the map, taken from the arguments or resolved in
     * onCreate.
     */
    lateinit var userLocation: GeoPoint

    private var needsAuthentication = false
    var bannerController: AndroidBannerController? = null
    /**
     * Passed to TileOverlayController; onCreate overwrites this default according to the location
     * category.
     */
    private var radarApiVersion: Int = 1
    private lateinit var apiBaseUrl: String
    private lateinit var myLegendSection: View
    private lateinit var controlBar: RadarTimeControlBar
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var timeBadge: TextView
    /**
     * The touch interceptor over the time controls; syncTimeControlHeight gives it the control
     * wrapper's height.
     */
    private lateinit var timeControlTouchInterceptor: View
    private lateinit var mapTouchInterceptView: MapTouchInterceptView

    /**
     * Starts true and follows onStart/onStop, so a banner created later after layout starts in the
     * matching window state.
     */
    private var stopped: Boolean = true
    private lateinit var tileOverlayController: TileOverlayController
    private lateinit var weatherCellsController: WeatherCellsController
    /**
     * Set in onDestroyView; onTimeChanged and setTimeIndex return early once it is set because
     * controller events can still arrive.
     */
    private var destroyed: Boolean = false
    /**
     * Placeholder until onCreate resolves the real category from the location info.
     */
    private var locationCategory: LocationCategory = LocationCategory.UNITED_STATES
    /**
     * Installed on the map intercept view in initMap and removed in onDestroyView; it claims a
     * touch only when it lands on a tile in error state.
     */
    private val touchHandler: (MotionEvent) -> Boolean = { hasInterceptingTile(it) }
    /**
     * Written by hasInterceptingTile when a touch is claimed and read then cleared by
     * onMapTouchIntercepted.
     */
    private var interceptedTile: TileState? = null
    /**
     * In portrait this is the separate top button; setupControls replaces it with the control
     * bar's own button in landscape.
     */
    private lateinit var playButton: RadarPlayButton

    /**
     * Both the visible rectangle and the raw event coordinates are in screen space, so they can be
     * compared directly.
     */
    private fun isOutsidePlayButton(e: MotionEvent): Boolean {
        val r = Rect()
        playButton.getGlobalVisibleRect(r)
        return !r.contains(e.rawX.toInt(), e.rawY.toInt())
    }

    private fun hasUnlimitedLicense(): Boolean {
        val licenseManager = YoModel.licenseManager
        return licenseManager.isUnlimited
    }

    /**
     * Converts the touch's view coordinates to a map position, then looks for a tile at that
     * position within the visible bounds. Only a tile whose status is STATE_ERROR can be claimed,
     * and only if the raw touch point lies inside that tile's screen rectangle. On a match the
     * tile is stored for onMapTouchIntercepted and true is returned. Any other touch returns false
     * and goes on to the map.
     */
    private fun hasInterceptingTile(ev: MotionEvent): Boolean {
        val screenPoint = Point().apply { set(ev.x.roundToInt(), ev.y.roundToInt()) }
        val geoPoint = mapProjection.fromScreenLocation(ScreenPoint(screenPoint.x, screenPoint.y))
        val visibleRegion = map.getVisibleRegion()
        val bounds = visibleRegion.getBounds()
        val tileState = tileOverlayController.findTileAt(geoPoint, bounds)
        if (tileState != null && tileState.status == TileStatus.STATE_ERROR) {
            Logger.logVerbose("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
            val tileRect = TileGeometry.screenRect(mapProjection, tileState.bounds())
            if (tileRect.contains(ev.rawX, ev.rawY)) {
                interceptedTile = tileState
                Logger.logVerbose("YoRadar::RadarFragment", "intercepting tile touch")
                return true
            }
        }
        return false
    }

    /**
     * Runs once the map is ready. The camera is moved to userLocation at zoom 6 and a marker is
     * added there. Then the web client, authenticator and tile layer are built, and the
     * TileOverlayController is wired up. mapReady is set here, so a later onStart does not create
     * the map again.
     */
    private fun initMap(m: YoMap) {
        map = m
        map.uiSettings.setZoomControlsEnabled(false)
        mapProjection = map.getMapProjection()
        if (resources.getBoolean(RadarBool.STYLE_ENABLED)) {
            map.loadStyle(RadarStyle.MAP)
        }
        map.moveCamera(userLocation, 6)
        Logger.logDebug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory)
        mapReady = true
        val location = GeoPoint(userLocation.latitude, userLocation.longitude)
        val icon = RadarIcons.LOCATION_MARKER
        val marketOptions = MarkerOptions(icon, location, 0.9f)
        map.addMarkerFromResource(marketOptions)
        val webClient = RadarWebClient(apiBaseUrl)
        // Only when this flag is set does the web client get an auth provider; each call to it
        // builds new authentication data with an expiry of 24 * 3600 = 86400.
        if (needsAuthentication) {
            webClient.setCachedAuth(object : AuthProvider {
                override fun getAuthData(): AuthenticationData {
                    return AuthenticationData().apply {
                        accessToken = java.util.UUID.randomUUID().toString()
                        expiresIn = 24 * 3600
                        timestamp = System.currentTimeMillis()
                    }
                }
            })
        }
        val auth = RadarAuthenticator(webClient)
        val applyTransparency = map.getApplyTransparencyToTiles()
        val frobulator = TileLayer(auth, applyTransparency)
        // The controller is assigned before anything subscribes to it; refreshRadar and
        // updateTimeBarState test isInitialized because tile events can come before this point.
        tileOverlayController = TileOverlayController(map, locationCategory, radarApiVersion, frobulator)
        val tileFactory = TileOverlayFactory
        // The same factory makes both providers; the boolean argument selects the alternate
        // provider for setAltTileProvider.
        tileOverlayController.setTileProvider(tileFactory.create(requireActivity(), false))
        tileOverlayController.setAltTileProvider(tileFactory.create(requireActivity(), true))
        tileOverlayController.timeIndexEvent.subscribe { onTimeIndexChanged(it as Int) }
        tileOverlayController.overlayResetEvent.subscribe { onOverlayReset() }
        tileOverlayController.timeBarProgressEvent.subscribe { onTimeBarProgress() }
        tileOverlayController.setZoomChangedListener({ onZoomChanged(it) })
        // The intercept view asks touchHandler whether to claim a touch and reports claimed
        // touches on touchEvent. onMapTouchIntercepted requires interceptedTile to be set by then.
        mapTouchInterceptView.touchHandler = touchHandler
        mapTouchInterceptView.touchEvent.subscribe { onMapTouchIntercepted(it as MotionEvent) }
        tileOverlayController.loadingStartedEvent.subscribe { onLoadingStarted(it as String) }
        tileOverlayController.loadingFinishedEvent.subscribe { onLoadingFinished() }
        tileOverlayController.loadStateEvent.subscribe { onTileStateChanged(it as LoadState) }
        // Tiles are first loaded only after every subscription above, so the first loading and
        // load-state events reach their handlers.
        tileOverlayController.reloadTiles()
        findView(R.id.reset_tiles).setOnClickListener { onResetTilesClicked(it) }
        findView(R.id.show_debug_tiles).setOnClickListener { onShowDebugTilesClicked(it) }
        findView(R.id.zoom_in).setOnClickListener { onZoomInClicked(it) }
        findView(R.id.zoom_out).setOnClickListener { onZoomOutClicked(it) }
        findView(R.id.test1).setOnClickListener { onTest1Clicked(it) }
        findView(R.id.dump_state).setOnClickListener { onDumpStateClicked(it) }
    }

    private fun onTimeIndexChanged(it: Int) {
        setTimeIndex(it)
    }

    /**
     * After a reset the time badge is hidden and the button goes back to its play action, because
     * no frame is playing.
     */
    private fun onOverlayReset() {
        dismissTimeBadge()
        playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }

    /**
     * The badge shows the frame at the seek bar's current progress index.
     */
    private fun onTimeBarProgress() {
        showTimeBadge(controlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress())
    }

    private fun onZoomChanged(zoom: Int) {
        if (DebugFlags.showZoomToast) {
            Toast.makeText(getActivity(), "Zoom changed to " + zoom, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * checkNotNull throws if a touch is delivered without a claimed tile. The tile's rectangle is
     * tested again with this event's raw position, so a touch that ends outside the tile does not
     * trigger a retry. The stored tile is cleared either way.
     */
    private fun onMapTouchIntercepted(ev: MotionEvent) {
        val tile = interceptedTile
        checkNotNull(tile)
        val mapProjection = this.mapProjection
        val tileRect = TileGeometry.screenRect(mapProjection, tile.bounds())
        if (tileRect.contains(ev.rawX, ev.rawY)) {
            tileOverlayController.retryTile(tile)
        }
        interceptedTile = null
    }

    private fun onLoadingStarted(it: String) {
        Logger.logDebug("YoRadar::RadarFragment", "onLoadingStarted: %s", it)
        setLoadingVisible(true)
    }

    private fun onLoadingFinished() {
        Logger.logDebug("YoRadar::RadarFragment", "onLoadingFinished")
        setLoadingVisible(false)
    }

    /**
     * A loaded state builds the time controls through refreshRadar. An error state hides the
     * spinner, puts the seek bar in ERROR and shows a toast. The error branch stops if the
     * fragment is no longer attached to an activity.
     */
    private fun onTileStateChanged(it: LoadState) {
        if (it.isLoaded()) {
            refreshRadar()
        } else if (it.isError()) {
            if (activity == null) return
            setLoadingVisible(false)
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.ERROR)
            // Posted to the control bar so the toast shows after the current event dispatch, on
            // the view's thread.
            controlBar.post { showNetworkError() }
        }
    }

    private fun showNetworkError() {
        val text = Localizer.localize("Network error")
        // Duration 0 is Toast.LENGTH_SHORT and gravity 17 is Gravity.CENTER.
        val toast = Toast.makeText(activity, text, 0)
        toast.setGravity(17, 0, 0)
        toast.show()
    }

    private fun onResetTilesClicked(it: View) {
        tileOverlayController.resetTiles()
    }

    private fun onShowDebugTilesClicked(it: View) {
        tileOverlayController.toggleDebugTiles()
    }

    private fun onZoomInClicked(it: View) {
        tileOverlayController.zoomIn()
    }

    private fun onZoomOutClicked(it: View) {
        tileOverlayController.zoomOut()
    }

    private fun onTest1Clicked(it: View) {
        tileOverlayController.testOptions.enabled = false
    }

    private fun onDumpStateClicked(it: View) {
        tileOverlayController.dumpState()
    }

    /**
     * Called on each loaded state. It returns early when there are fewer than two frames, because
     * setupTimeLine divides by times.size - 1; with one frame every position would be 0/0.
     * Otherwise it builds the play buttons and time line, sizes the touch interceptor and marks
     * the button ready. It then updates the time bar and hides the spinner unless weather cells
     * are still loading.
     */
    private fun refreshRadar() {
        Asserts.assertNotNull(tileOverlayController, "myTileOverlayController is null already")
        if (!this::tileOverlayController.isInitialized) {
            val isMain = geometry.Platform.mainThread.isThreadValid()
            val message = String.format("%s, isMain=%b", "myTileOverlayController is null already", isMain)
            CrashReporter.logError(message)
            return
        }
        if (tileOverlayController.times.size <= 1) {
            return
        }
        setupPlayButtons()
        syncTimeControlHeight()
        playButton.setReady()
        updateTimeBarState()
        if (weatherCellsController.status.value == CommentsStatus.PROGRESS) {
            return
        } else {
            setLoadingVisible(false)
        }
    }

    /**
     * The flag is ignored; map was already assigned in onViewCreated and is set up here.
     */
    private fun onMapAvailable(it: Boolean) {
        initMap(map)
    }

    /**
     * Reverses the array in place, only when the REVERSE_LEGEND resource is true. For five colours
     * [a,b,c,d,e], n = 2 and the loop swaps 0↔4 and 1↔3, leaving the middle one in place. The
     * caller's array is changed, and setupLegend builds new arrays on every call.
     */
    private fun reverseIfRtl(a: IntArray) {
        if (resources.getBoolean(RadarBool.REVERSE_LEGEND)) {
            val n = a.size / 2
            for (i in 0 until n) {
                val k = a[a.size - 1 - i]
                a[a.size - 1 - i] = a[i]
                a[i] = k
            }
        }
    }

    private fun onWeatherStateChanged(it: CommentsStatus) {
        updateTimeBarState()
    }

    /**
     * Re-applies the tint on each call and sets the horizontal progress section's background
     * colour whatever f is.
     */
    private fun setLoadingVisible(f: Boolean) {
        val loadingBar = findView(R.id.progress_bar) as ProgressBar
        val tint = RadarColor.PROGRESS_TINT
        ProgressStyler.apply(loadingBar, tint)
        ViewUtils.setVisible(loadingBar, f)
        findView(R.id.horizontal_progress_section)
            .setBackgroundColor(ContextCompat.getColor(requireContext(), RadarColor.HORIZONTAL_BG))
    }

    /**
     * The three legend sections, colour arrays and localized titles are matched by position 0..2.
     * Each array is reversed if needed and drawn as a left-to-right gradient with the legend
     * corner radius.
     */
    private fun setupLegend(parent: View) {
        val sectionIds: IntArray = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        val bars: Array<IntArray> = arrayOf(
            intArrayOf(-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628),
            intArrayOf(-14114, -7599511),
            intArrayOf(-12783366, -16449451)
        )
        val titles: Array<String> = arrayOf(
            Localizer.localize("Rain"),
            Localizer.localize("Sleet"),
            Localizer.localize("Snow")
        )

        for (index in 0 until 3) {
            val sectionId = sectionIds[index]
            val section = parent.findViewById<View>(sectionId)
            val image = section.findViewById<View>(R.id.image)
            val bar = bars[index]
            reverseIfRtl(bar)
            val orientation = GradientDrawable.Orientation.LEFT_RIGHT
            val gradientDrawable = GradientDrawable(orientation, bar)
            val cornerRadius = resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius)
            gradientDrawable.setCornerRadius(cornerRadius.toFloat())
            image.background = gradientDrawable
            val title = section.findViewById<TextView>(R.id.title)
            title.text = titles[index]
            // Only the second section is resized, and only when the legend flag is on. A 0 measure
            // spec is an unspecified size, so the title measures at its natural width. Example:
            // title 150px, padding 20px, density 2 gives max(120, 150 - 40) = 120px for the image.
            val shouldFix = index == 1 && AppFlags.isLegendFix()
            if (shouldFix) {
                val measureSpecWidth = 0
                val measureSpecHeight = 0
                title.measure(measureSpecWidth, measureSpecHeight)
                val measuredTitleWidth = title.measuredWidth
                val layoutParams = image.layoutParams
                val paddingSection = getResources().getDimensionPixelSize(RadarDimen.LEGEND_TEXT_PADDING)
                layoutParams.width = max(DimensionUtils.dpToPx(activity, 60), measuredTitleWidth - paddingSection * 2)
                image.layoutParams = layoutParams
            }
        }
    }

    /**
     * The wrapper has a real height only after layout; this is called from refreshRadar, after
     * tiles load. In landscape this is also where the legend section is made visible.
     */
    private fun syncTimeControlHeight() {
        val wrapper = findView(R.id.control_wrapper)
        val interceptor = timeControlTouchInterceptor
        val interceptorLayoutParams = interceptor.layoutParams
        interceptorLayoutParams.height = wrapper.height
        timeControlTouchInterceptor.setLayoutParams(interceptorLayoutParams)
        if (isLandscape()) {
            myLegendSection.setVisibility(View.VISIBLE)
        }
    }

    /**
     * The weather controller gets its own copy of the frame list. check throws if the cells bar is
     * not ready before it is attached and filled.
     */
    private fun showWeatherCells() {
        p("YoRadar::RadarFragment", "showWeatherCells")
        controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.LOADED)
        weatherCellsController.setWeatherTimes(kotlin.collections.ArrayList(tileOverlayController.times))
        val cellsBar = controlBar.getTimeLineSeekBar().getWeatherCellsBar()
        check(cellsBar.isReady())
        weatherCellsController.attachCellsBar(cellsBar)
        cellsBar.setWeatherCells(weatherCellsController.weatherCells)
    }

    /**
     * Tile state counts only once the controller exists; before that, both tile flags are false.
     * The order of checks matters: weather in progress wins over any tile state, and tiles loaded
     * with weather loaded is the only path to showWeatherCells. Examples: tiles error with weather
     * success gives LOADING; tiles loaded with weather error gives ERROR_LOADING_WEATHER. Tiles
     * error with weather error gives ERROR. Any other weather status only logs.
     */
    private fun updateTimeBarState() {
        var tilesLoaded = false
        var tilesError = false
        if (this::tileOverlayController.isInitialized) {
            val state = tileOverlayController.loadStateEvent.value
            tilesLoaded = state.isLoaded()
            tilesError = state.isError()
        }
        val weatherProgress = weatherCellsController.status.value == CommentsStatus.PROGRESS
        val weatherLoaded = weatherCellsController.status.value == CommentsStatus.SUCCESS
        val weatherError = weatherCellsController.status.value == CommentsStatus.ERROR

        if (tilesLoaded && weatherProgress) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.LOADING_WEATHER)
        } else if (weatherProgress) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (tilesLoaded && weatherLoaded) {
            showWeatherCells()
        } else if (weatherLoaded) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (tilesLoaded && weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.ERROR_LOADING_WEATHER)
        } else if (tilesError && weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.ERROR)
        } else if (weatherError) {
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.LoadState.LOADING)
        } else {
            p("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * index must be a valid frame index or the list lookup throws, and the current location info
     * must exist or checkNotNull throws. A live frame shows the localized LIVE label, except for
     * the NWS_RADAR source, where every frame shows its local clock time.
     */
    private fun showTimeBadge(index: Int) {
        val time = tileOverlayController.times[index]
        val locationInfo = checkNotNull(weatherCellsController.locationSource.getCurrentInfo())
        val formatted = TimeUtils.localTime(time.time, locationInfo.timeZone)
        val formatTime = TimeLineSeekBar.formatTime(formatted)
        val label = if (tileOverlayController.tileSource == TileSource.NWS_RADAR) {
            formatTime
        } else {
            if (time.isLive) {
                Localizer.localize("LIVE")
            } else {
                formatTime
            }
        }
        timeBadge.setText(label)
        timeBadge.setVisibility(View.VISIBLE)
    }

    /**
     * Does nothing when there are no frames. The first live frame becomes the starting progress,
     * or -1 if none is live. Each frame gets an evenly spaced position index / (size - 1): with
     * five frames these are 0, 0.25, 0.5, 0.75 and 1.
     */
    private fun setupTimeLine() {
        val seekBar = controlBar.getTimeLineSeekBar()
        val times = tileOverlayController.times
        if (times.isEmpty()) {
            return
        }
        val live = Localizer.localize("LIVE")
        var liveIndex = -1
        for ((index, time) in times.withIndex()) {
            if (time.isLive) {
                liveIndex = index
                break
            }
        }
        seekBar.setMax(times.size - 1)
        val values = ArrayList<TimeLineValue>()
        val timeZone = checkNotNull(weatherCellsController.locationSource.getCurrentInfo())
        for ((index, time) in times.withIndex()) {
            val label = if (time.isLive) {
                live
            } else {
                val formatted = TimeUtils.localTime(time.time, timeZone.timeZone)
                TimeLineSeekBar.formatTime(formatted)
            }
            val position = index.toFloat() / (times.size - 1)
            values.add(TimeLineValue(label, time.isLive, time.time, position))
        }
        seekBar.setValues(values)
        seekBar.setProgress(liveIndex)

        // Repeated progress values are ignored. Because lastProgress starts at 0, a first change
        // to 0 is ignored as well.
        seekBar.setProgressChangeListener(object : TimeLineSeekBar.ProgressListener {
            private var lastProgress = 0
            override fun onTrackingStarted(seekBar: SeekBar) {
                onTimeTrackingStarted()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (lastProgress == progress) return
                lastProgress = progress
                onTimeChanged(progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onTimeTrackingStopped()
            }
        })
    }

    /**
     * Called from onViewCreated, before the map is ready, so refreshRadar and updateTimeBarState
     * can read the controller's status. The status subscription is made before load so the first
     * status change updates the time bar.
     */
    private fun initWeatherCells() {
        weatherCellsController = WeatherCellsController()
        weatherCellsController.setLandscape(isLandscape())
        val locationManager = AppHost.model.getLocationManager()
        val locationController = LocationController(locationManager, "radar")
        val id = resolvedLocationId
        locationController.selectDeferred(id)
        weatherCellsController.setLocationController(locationController)
        weatherCellsController.status.subscribe { onWeatherStateChanged(it as CommentsStatus) }
        weatherCellsController.load()
    }

    /**
     * A change made by the user selects that frame on the controller and sets the button back to
     * its play action. The badge is shown for user changes, and for other changes only once tiles
     * exist.
     */
    fun onTimeChanged(progress: Int, user: Boolean) {
        if (destroyed) return
        if (user) {
            val time = tileOverlayController.times[progress]
            tileOverlayController.selectTime(time)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        if (!this::tileOverlayController.isInitialized) return
        if (!tileOverlayController.hasTiles() && !user) return
        showTimeBadge(progress)
    }

    /**
     * beginSeek and endSeek bracket one drag on the time line; the badge is hidden when the drag
     * ends.
     */
    fun onTimeTrackingStarted() {
        Logger.logDebug("YoRadar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.beginSeek()
    }

    fun onTimeTrackingStopped() {
        Logger.logDebug("YoRadar::RadarFragment", "onStopTrackingTouch")
        dismissTimeBadge()
        tileOverlayController.endSeek()
    }

    /**
     * Throws when the home location has no stored info. With a location id in the arguments, that
     * id and the argument coordinates are used. Without one, the last geolocation fix is used when
     * geolocation is enabled, allowed and permitted; otherwise the home position is used, and the
     * home id is used as the location. A missing resolved location is only reported, and the home
     * info is used for the category. The three string arguments are required.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oldParams = String(ByteArray(0), Charsets.UTF_8)
        val args = requireArguments()
        val model = YoModel
        val locationManager = model.locationManager
        // Defaults used when the extras are absent; buildArgs leaves them out when either
        // coordinate is NaN.
        val lat = requireArguments().getDouble("extra_lat", 40.705311)
        val lon = requireArguments().getDouble("extra_long", -74.2581954)
        userLocation = GeoPoint(lat, lon)
        var locationInfo = LocationStore.findInfo(locationManager.getHomeId())
        if (locationInfo == null) {
            CrashReporter.setStringKey("homeId", locationManager.getHomeId())
            throw IllegalStateException("homeInfo not found")
        }
        val predefinedLocationId = args.getString("extra_resolved_location_id")
        if (predefinedLocationId != null) {
            resolvedLocationId = predefinedLocationId
        } else {
            // resolve if predefined id is null
            var resolvedLat: Double
            var resolvedLon: Double

            // NaN marks that no fix was taken, so the check below falls back to the home position.
            if (locationManager.isGeoLocationEnabled() && AppFlags.isGeoAllowed() && PermissionChecker.check()) {
                val lastFix = locationManager.getLastGeoLocation()
                resolvedLat = lastFix.latitude
                resolvedLon = lastFix.longitude
            } else {
                resolvedLat = Double.NaN
                resolvedLon = Double.NaN
            }

            if (resolvedLat.isNaN()) {
                val point = locationInfo.position
                resolvedLat = point.latitude.toDouble()
                resolvedLon = point.longitude.toDouble()
            }

            resolvedLocationId = locationManager.getHomeId()
            userLocation = GeoPoint(resolvedLat, resolvedLon)
        }
        // Failure here is recorded with both ids as keys rather than thrown, so the screen still
        // opens with the home info.
        val resolvedLocation = LocationStore.findInfo(resolvedLocationId)
        if (resolvedLocation == null) {
            val recorder = CrashReporter
            recorder.setStringKey("EXTRA_RESOLVED_LOCATION_ID", args.getString("extra_resolved_location_id"))
            recorder.setStringKey("resolvedLocationId", resolvedLocationId)
            recorder.recordException(IllegalStateException("location not found"))
        } else {
            locationInfo = resolvedLocation
        }

        val locationCategory = LocationCategoryResolver.resolve(locationInfo)
        this.locationCategory = locationCategory
        // Version 1 is the default. United States locations use 0 unless the remote flag
        // "rallelix_radar_us_enabled" turns 1 back on.
        this.radarApiVersion = 1
        if (locationCategory == LocationCategory.UNITED_STATES) {
            this.radarApiVersion = 0
            val useUs = model.remoteConfig.getBoolean("rallelix_radar_us_enabled")
            val c = useUs
            if (c) {
                this.radarApiVersion = 1
            }
        }
        val baseUrl = BundleUtils.requireString(args, "extra_base_url")
        this.apiBaseUrl = baseUrl
        val networkId = BundleUtils.requireString(args, "extra_network_id")
        val contentProviderId = BundleUtils.requireString(args, "extra_content_provider_id")
        // The base URL and the two ids are passed on together before any web client is built in
        // initMap.
        RadarSettings.configure(apiBaseUrl, networkId, contentProviderId)
        // A one-line summary of API version, category and location id is sent to the crash
        // reporter log.
        val debugInfo = KeyValueBuilder.buildStringFromKeyValuePair(
            "radarApi=",
            radarApiVersion.toString(),
            "locationCat=",
            this.locationCategory.toString(),
            "locationId=",
            resolvedLocationId
        )
        CrashReporter.log(debugInfo)
    }

    /**
     * destroyed is set first so callbacks arriving during teardown return early. The controller,
     * map and weather controller are released only if they were created. The intercept view's
     * subscribers and handler are cleared so it no longer calls into this fragment. mapReady is
     * reset so a new view would create the map again.
     */
    override fun onDestroyView() {
        Logger.logDebug("YoRadar::RadarFragment", "onDestroyView")
        destroyed = true
        bannerController?.dispose()
        bannerController = null
        CrashReporter.setBoolKey("myIsDestroyed", true)
        if (this::tileOverlayController.isInitialized) {
            tileOverlayController.release()
        }
        mapTouchInterceptView.touchEvent.clear()
        mapTouchInterceptView.touchHandler = null
        if (this::map.isInitialized) {
            map.dispose()
        }
        mapReady = false
        if (this::weatherCellsController.isInitialized) {
            weatherCellsController.dispose()
        }
        super.onDestroyView()
    }

    /**
     * Map creation is started only before the first ready signal; after that, only the lifecycle
     * call is passed on.
     */
    override fun onStart() {
        super.onStart()
        val mapAvailable = checkMapService()
        if (!mapReady && mapAvailable) {
            map.createMapAndLoadAsync(R.id.map)
        }
        stopped = false
        if (bannerController != null) {
            bannerController!!.isWindowStopped = false
        }
        map.onStart()
    }

    /**
     * Playback is paused and the button shows its play action, so a restart begins paused.
     * playButton is touched only when controlBar exists, since both are set up in onViewCreated.
     */
    override fun onStop() {
        if (this::tileOverlayController.isInitialized) {
            tileOverlayController.pause()
        }
        if (this::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        map.onStop()
        stopped = true
        if (bannerController != null) {
            bannerController!!.isWindowStopped = true
        }
        super.onStop()
    }

    /**
     * The order matters: setupControls sets timeBadge and controlBar before applyTint and the seek
     * bar lookup below, and initWeatherCells must run before the map can report ready. The map
     * ready subscription fires once and leads to initMap.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val buyButton = findView(R.id.buy_button) as Button
        ViewUtils.setVisible(buyButton, false)
        val client = SignInClientFactory.create()
        map = client.createMap(requireActivity())
        map.getOnMapReady().subscribeOnce { onMapAvailable(it as Boolean) }
        mapTouchInterceptView = findView(R.id.map_toch_intercept_view) as MapTouchInterceptView
        Logger.enabled = true
        Logger.verbose = DebugFlags.debugMode
        Logger.logDebug("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)
        if (DebugFlags.debugMode) {
            val debugInfo = findView(R.id.debug_info)
            debugInfo.visibility = View.VISIBLE
        }
        setLoadingVisible(false)
        separatePlayButton = findView(R.id.top_button) as RadarPlayButton
        ViewUtils.setVisible(separatePlayButton, !isLandscape())
        // Default for portrait; setupControls swaps in the control bar's button when in landscape.
        playButton = separatePlayButton
        myLegendSection = findView(R.id.control_bar_legend)
        if (isLandscape()) {
            myLegendSection = findView(R.id.landscape_mode_bottom_legend)
        }
        myLegendSection.visibility = View.VISIBLE
        setupLegend(myLegendSection)
        setupControls()
        initWeatherCells()
        val drawable = DrawableLoader.load(requireActivity(), R.drawable.ic_round_rect)
        val backgroundColor = ContextCompat.getColor(requireActivity(), RadarColor.HORIZONTAL_BG)
        Companion.applyTint(timeBadge, drawable, backgroundColor)
        val seekBar = controlBar.getTimeLineSeekBar()
        val touchInterceptor = findView(R.id.touch_interceptor)
        // Forwards touches on the time control area to the time line
        touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
            private var resumePlay = false
            private var forwardTouch = false
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Only a down event can start forwarding; moves and ups after a down that was not
                // claimed are rejected.
                if (event.action != MotionEvent.ACTION_DOWN && !forwardTouch) {
                    return false
                }
                when (event.action) {
                    // 0 is ACTION_DOWN. Touches on the play button or on the seek bar's own hit
                    // area are left to those views. Any other down is claimed, and scrubbing
                    // starts only if the seek bar is scrubbable.
                    0 -> {
                        if (!isOutsidePlayButton(event)) {
                            return false
                        }
                        if (controlBar.timeLineSeekBar.hitTest(event)) {
                            return false
                        }
                        forwardTouch = true
                        // Records whether scrubbing started, so later moves are forwarded only in
                        // that case.
                        resumePlay = seekBar.isScrubbable()
                        if (seekBar.isScrubbable()) {
                            seekBar.startScrub()
                            seekBar.handleTouch(event)
                        }
                        return true
                    }
                    // 1 is ACTION_UP and ends forwarding for this gesture.
                    1 -> {
                        forwardTouch = false
                        resumePlay = false
                        return true
                    }
                    // 2 is ACTION_MOVE; the touch is still consumed when it is not forwarded.
                    2 -> {
                        if (resumePlay) {
                            seekBar.handleTouch(event)
                        }
                        return true
                    }
                }
                return true
            }
        })
        timeControlTouchInterceptor = touchInterceptor
        playButton.setNotReady()
        // The banner is added only in portrait without an unlimited license. It is built after the
        // first layout pass, and the listener removes itself so this happens once. Orientation 1
        // is portrait.
        if (!hasUnlimitedLicense() && !isLandscape()) {
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val unitId = "ca-app-pub-0000000000000000/0000000000"
                    val context = requireContext()
                    val controller = AndroidBannerController(unitId, context, view)
                    controller.isPortraitOrientation = getOrientation() == 1
                    // Copies the current stopped flag because onStart may already have run before
                    // this layout pass.
                    controller.isWindowStopped = stopped
                    controller.start()
                    bannerController = controller
                }
            })
        }
    }

    fun getOrientation() = resources.configuration.orientation

    override fun doCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.radar_fragment, parent, false)
    }

    /**
     * Each orientation has its own time badge view. In landscape the control bar's play button is
     * shown and used, and the separate one is hidden. The weather cells bar is attached only after
     * the bottom section is laid out.
     */
    private fun setupControls() {
        controlBar = findView(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findView(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findView(R.id.portrait_time_badge) as TextView
        if (isLandscape()) {
            timeBadge = findView(R.id.landscape_time_badge) as TextView
        }
        val seekBar = controlBar.getTimeLineSeekBar()
        val i = isLandscape()
        controlBar.setPlayVisible(i)
        if (i) {
            playButton = controlBar.getPlayButton()
        }
        ViewUtils.setVisible(separatePlayButton, !isLandscape())

        val onLayoutConsumer = fun() {
            onWeatherCellsSelected(seekBar)
        }
        ViewUtils.onLaidOut(bottomSection, onLayoutConsumer)
        Logger.logDebug("YoRadar::RadarFragment", "onRetry")
        seekBar.retryEvent.subscribe { onRetryClicked() }
        seekBar.weatherRetryEvent.subscribe { onWeatherBarRetry() }
    }

    /**
     * Attaches the seek bar's weather cells bar to the controller and refreshes it.
     */
    private fun onWeatherCellsSelected(b: TimeLineSeekBar) {
        val cb = b.weatherCellsBar
        weatherCellsController.attachCellsBar(cb)
        cb.refresh()
    }

    /**
     * Reloads tiles, then recomputes the seek bar state from the current tile and weather status.
     */
    private fun onRetryClicked() {
        tileOverlayController.reloadTiles()
        updateTimeBarState()
    }

    private fun onWeatherBarRetry() {
        weatherCellsController.load()
    }

    /**
     * Fades the badge out only if it is showing.
     */
    private fun dismissTimeBadge() {
        if (timeBadge.visibility == View.VISIBLE) {
            AnimationHelper.hideWithFade(timeBadge)
        }
    }

    /**
     * 2 is Configuration.ORIENTATION_LANDSCAPE.
     */
    private fun isLandscape(): Boolean = resources.configuration.orientation == 2

    /**
     * Driven by the controller's time index events, for example during playback. It is skipped
     * after teardown and before the control bar exists.
     */
    fun setTimeIndex(value: Int) {
        if (destroyed) return
        if (this::controlBar.isInitialized) {
            controlBar.getTimeLineSeekBar().setProgress(value)
        }
    }

    /**
     * Sets the seek bar to LOADED and gives it the location's time zone; checkNotNull throws if
     * the location info is missing. setupTimeLine then fills the frames. Play and stop events from
     * playButton start or stop playback on the controller. A layout pass is requested on the
     * wrapper afterwards.
     */
    private fun setupPlayButtons() {
        val seekBar = controlBar.timeLineSeekBar
        seekBar.setState(TimeLineSeekBar.LoadState.LOADED)
        val locationInfo = weatherCellsController.locationSource.getCurrentInfo()
        checkNotNull(locationInfo)
        seekBar.timeZone = locationInfo.timeZone
        setupTimeLine()
        playButton.playEvent.subscribe { onPlayClicked() }
        playButton.stopEvent.subscribe { onStopClicked() }
        findView(R.id.control_wrapper).requestLayout()
    }

    private fun onPlayClicked() {
        tileOverlayController.startPlay()
    }

    private fun onStopClicked() {
        tileOverlayController.stopPlay()
    }

    /**
     * Shows the map's error dialog when the map service is not available.
     */
    private fun checkMapService(): Boolean {
        if (map.isMapServiceAvailable()) return true
        map.showErrorDialog()
        return true
    }

    companion object {

        /**
         * Fills the three string extras that onCreate requires. A missing remote config value is
         * passed to parseConfigString as an empty string.
         */
        fun buildBaseArgs(): Bundle {
            val args = Bundle()
            val model = YoModel
            val baseUrl = model.radar.baseUrl
            val companion = YoRadar
            val networkId = model.remoteConfig.getString("network_id_new")
            val parsedNetworkId = companion.parseConfigString(networkId ?: "")
            val contentProviderId = model.remoteConfig.getString("content_provider_id_new")
            val parsedContentProviderId = companion.parseConfigString(contentProviderId ?: "")
            args.putString("extra_base_url", baseUrl)
            args.putString("extra_network_id", parsedNetworkId)
            args.putString("extra_content_provider_id", parsedContentProviderId)
            return args
        }

        /**
         * Coordinates are stored only when both are numbers; otherwise onCreate falls back to its
         * defaults. A null locationId makes onCreate resolve the location from geolocation or the
         * home position.
         */
        fun buildArgs(lat: Double, lon: Double, locationId: String?): Bundle {
            val args = buildBaseArgs()
            if (!lat.isNaN() && !lon.isNaN()) {
                args.putDouble("extra_lat", lat)
                args.putDouble("extra_long", lon)
            }
            args.putString("extra_resolved_location_id", locationId)
            return args
        }

        /**
         * Works on a mutated copy made from the drawable's constant state, so the colour change
         * does not reach other drawables that share that state. A drawable that is not a
         * GradientDrawable leaves the view's background as it was.
         */
        private fun applyTint(view: View, b: Drawable, color: Int) {
            val constantState = b.getConstantState()
            checkNotNull(constantState)
            val copy = constantState.newDrawable().mutate()
            if (copy !is GradientDrawable) {
                return
            }
            copy.setColor(color)
            view.setBackground(copy)
        }
    }

}
