/*
 * Hosts a TV landscape window inside a fragment and drives it through the Android lifecycle:
 * start, stop, pause and resume are forwarded to the window, and the window is disposed on
 * destroy. The window is built in onCreateView and reports progress through three callbacks.
 * View-ready hides the splash and hooks up key input, started subscribes to options (volume,
 * keep-screen-on), and opened shows the main content and the location prompt. Key presses arrive
 * on the UI thread and are copied and posted to the GL thread, where handleKey routes them to the
 * stage or to scroll and back handling. Landscape selection leaves through an organizer activity
 * with request code 2 and comes back through onActivityResult, which waits until the window has
 * opened.
 */
package yo.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import controller.BackStackController
import controller.LandscapeSettingsController
import core.LicenseType
import core.YoCoreModel
import app.reporting.Crashlytics as CrashReporter
import dialogs.ResourceDialogs
import dialogs.UnlimitedDialogs
import oc.AppHost
import app.window2.AndroidWindow
import app.localization.Localizer
import input.KeyInputEvent
import json.JsonUtils
import app.location.LocationIdHolder
import app.location.LocationInfo
import app.location.LocationInfoCache as LocationStore
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionCallback
import permissionui.PermissionUiController
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.log
import rs.core.thread.ThreadControllerRegistry
import runtime.AppRuntime
import app.logging.Logger as Log
import runtime.Telemetry
import screen.TvScreen
import system.PackageUtils
import tvwindow.TvLandscapeWindow
import util.DebugFlags
import util.Job
import geometry.Platform
import widgets.Controller
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.tv.landscapes.TvLandscapeOrganizerActivity
import yo.core.options.GeneralOptions

class TvFragment : Fragment() {

	/**
	 * Created in onCreateView only when the runtime library and resources loaded, so lifecycle
	 * methods check isInitialized before touching it.
	 */
	private lateinit var win: TvLandscapeWindow
	private lateinit var permissionUiController: PermissionUiController
	private lateinit var splashView: View
	/**
	 * Set first thing in onDestroy; posted and scheduled jobs check it because they can run after
	 * the fragment is gone.
	 */
	private var destroyed = false
	/**
	 * Starts at 0, so the first configuration change with a defined orientation counts as a
	 * change.
	 */
	private var lastOrientation = 0
	/**
	 * Set by applyScreenInput on the GL thread; until then handleKey drops every key.
	 */
	private var inputReady = false

	/**
	 * Records that optionsListener was added, so onDestroy removes it only when it was.
	 */
	private var locationSubscribed = false

	private var initialLocationPending = false

	/**
	 * Created together with the window in onCreateView; onDestroy reaches its dispose only after
	 * the window-initialized check.
	 */
	lateinit var backStackController: BackStackController
		private set

	/**
	 * The stage's map layer whose onAction queue holds layerRunner, kept so onDestroy can take the
	 * runner back out.
	 */
	private var mapLayer: Controller? = null
	/**
	 * Dispatched by OrientationLayoutListener once the view's width has actually changed after an
	 * orientation change.
	 */
	private var eventDispatcher = EventQueue()

	/**
	 * Starts true so updateVolume yields 0 until onCreate copies the host activity's state or
	 * onResume clears it.
	 */
	private var paused = true
	/**
	 * The runners are fields, not inline lambdas, so onDestroy can remove the same instances from
	 * the window's queues.
	 */
	private val splashRunner: () -> Unit = { onSplashReadyStatic(this) }

	private  val resumeRunner: () -> Unit = {
		subscribeToOptionsStatic(this)
	}

	private
	
	/**
	 * Re-applies keep-screen-on on every options change; added in subscribeToOptions.
	 */
	val optionsListener: EventListener<Any?> = object : EventListener<Any?> {
		override fun onEvent(e: Any?) {
			applyKeepScreenOnFrom(this@TvFragment)
		}
	}
	
	private val locationRunner: () -> Unit = {
		onOpenScreenStatic(this)
	}
	
	/**
	 * Added to the map layer's onAction queue; it posts the root reset to the main thread instead
	 * of running it where the action fires.
	 */
	private val layerRunner: () -> Unit = {
		queueRootReset(this)
	}
	private val keyListener = View.OnKeyListener { view, keyCode, event ->
		onKeyPressed(this@TvFragment, view, keyCode, event)
	}

	/**
	 * Called once when options are subscribed and again on every options change, so the flag
	 * follows the setting while the fragment lives.
	 */
	private fun applyKeepScreenOn() {
		val keepScreenOn = GeneralOptions.isKeepScreenOn
		log("GeneralOptions.keepScreenOn=" + keepScreenOn + ", store=" + YoCoreModel.store + ", YoCoreModel.isSberDevice=" + YoCoreModel.isSberDevice)
		if (GeneralOptions.isKeepScreenOn) {
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
			requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	/**
	 * Does nothing once destroyed; otherwise the flag is written later on the main thread.
	 */
	private fun requestInitialLocation() {
		if (this.destroyed) {
			return
		}
		ThreadControllerRegistry.mainThreadController
			.post { setInitialLocationPending(this, true) }
	}

	/**
	 * Runs when the window opens. The GL view is made focusable so it receives D-pad keys. If the
	 * unlimited dialog is shown, the method stops there and skips GL input setup, the location
	 * prompt and onContentShown. Otherwise applyScreenInput is scheduled on the GL thread, the
	 * user is asked about a location when no home is set, and the root fragment is told the
	 * content is shown.
	 */
	fun showMainContent() {
		if (this.destroyed) {
			return
		}
		val androidHostScreenView = win.glView2.mainView
		androidHostScreenView.isFocusable = true
		androidHostScreenView.isFocusableInTouchMode = true
		// The unlimited edition asks to remove the free edition when both are installed
		if (YoCoreModel.licenseType == LicenseType.UNLIMITED && !DebugFlags.skipFreeAppCheck && PackageUtils.isInstalled(requireActivity(), "yo.app.free") && GeneralOptions.isLicenseChecked) {
			UnlimitedDialogs.show(requireActivity()).show()
			return
		}
		win.glThreadController.schedule(object : Job() {
			override fun run() {
				applyInitialUpdate(this@TvFragment)
			}
		})
		if (!YoModel.locationManager.isHomeSet()) {
			loadLocationOrFallback()
		}
		rootFragment.onContentShown()
	}

	/**
	 * Runs on the window's started callback; the flag is set before the listener is added so
	 * onDestroy always knows to remove it.
	 */
	private fun subscribeToOptions() {
		this.locationSubscribed = true
		updateVolume()
		applyKeepScreenOn()
		YoModel.options.onChange.addListener(this.optionsListener)
	}

	private fun showNoLocation() {
		win.locationSearch.open()
	}

	/**
	 * Runs on view-ready. The map layer is bound through the GL thread because the stage belongs
	 * to it, then the initial location flag is requested.
	 */
	private fun onWindowReady() {
		splashView.visibility = View.GONE
		win.glView2.mainView.setOnKeyListener(this.keyListener)
		win.glThreadController.post { bindLayerFromWindow(this) }
		requestInitialLocation()
	}

	/**
	 * With a current location holder the user is asked to confirm it; with none, location search
	 * opens directly.
	 */
	private fun loadLocationOrFallback() {
		val locationIdHolder = YoModel.locationManager.currentHolder()
		if (locationIdHolder != null) {
			showLocationDialog(locationIdHolder)
		} else {
			showNoLocation()
		}
	}

	/**
	 * checkNotNull throws IllegalStateException when the holder carries no id. Yes sets handled
	 * before the dialog closes, so the dismiss listener then does nothing. No, back or an outside
	 * tap leave it false, and dismissal opens location search.
	 */
	private fun showLocationDialog(locationIdHolder: LocationIdHolder) {
		val locationId = checkNotNull(locationIdHolder.locationId)
		val info = LocationStore.getLocationInfo(locationId)
		val create = AlertDialog.Builder(requireActivity())
		val name = info.getName()
		create.setMessage(Localizer.localize("Is this your location?"))
		create.setTitle(name)
		var handled = false
		// The lambda reads handled when the dialog is dismissed, not when it is built, because
		// Kotlin captures the local var by reference.
		create.setOnDismissListener(DialogInterface.OnDismissListener { onLocationDialogDismissed(handled, this, it) }
		)

		create.setNegativeButton(Localizer.localize("No"),
			object : DialogInterface.OnClickListener {
				override fun onClick(dialog: DialogInterface?, which: Int) {
					ignoreLocationDialog(dialog, which)
				}
			}
		)

		create.setPositiveButton(Localizer.localize("Yes"),
			object : DialogInterface.OnClickListener {
				override fun onClick(dialog: DialogInterface?, which: Int) {
					handled = true
					confirmLocation(info, dialog, which)
				}
			}
		)

		val dialog = create.create()
		// Focus moves to Yes once the dialog is shown, so a D-pad center press confirms straight
		// away.
		dialog.setOnShowListener(DialogInterface.OnShowListener {
			val yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
			yesButton.setFocusable(true)
			yesButton.setFocusableInTouchMode(true)
			yesButton.requestFocus()
		})
		dialog.show()
	}

	/**
	 * No does nothing here; the dismissal that follows opens location search because handled stays
	 * false.
	 */
	private fun ignoreLocationDialog(dialogInterface: DialogInterface?, which: Int) {
	}
	/**
	 * Selects the confirmed location without animation and publishes it so listeners see the
	 * change.
	 */
	private fun confirmLocation(info: LocationInfo, dialogInterface: DialogInterface?, which: Int) {
		val yoModel: YoModel = YoModel
		yoModel.locationManager.setAnimated(false)
		yoModel.locationManager.selectLocation(info)
		yoModel.locationManager.publish()
	}
	private fun onLocationDialogDismissed(handled: Boolean, fragment: TvFragment, dialogInterface: DialogInterface?) {
		if (!handled) {
			fragment.showNoLocation()
		}
	}

	/**
	 * Runs on the GL thread after showMainContent and enables key handling first. Unless
	 * pauseLevel is 2, it reveals the controls. While the location is still loading, the weather
	 * notice is hidden but marked visible, and onGlInitialLocationChange finishes the reveal
	 * later. Otherwise the HUD is shown, or the side control panel when there is no HUD.
	 */
	private fun applyScreenInput() {
		if (this.destroyed) {
			return
		}
		inputReady = true
		if (win.pauseLevel != 2) {
			val tvScreen = win.glView2.mainScreen as TvScreen
			if (win.landscapeViewModel.locationController.isLoading) {
				// Wait for the initial location before revealing the controls
				val weatherNotice = checkNotNull(tvScreen.weatherNotice)
				weatherNotice.hide()
				weatherNotice.isVisible = true
				win.landscapeViewModel.locationController.change.add(::onGlInitialLocationChange)
			} else {
				val landscapeHud = tvScreen.hud
				if (landscapeHud != null) {
					landscapeHud.isVisible = true
				} else {
					tvScreen.sideInset.controlPanel().isVisible = true
				}
			}
		}
	}

	/**
	 * When the debug flag is set or the game controller is blocked, back reaches the activity's
	 * onBackPressed on the main thread; otherwise the player just returns to live.
	 */
	private fun handleBack() {
		val gameController = win.landscapeViewModel.mainWindow.gameController
		if (DebugFlags.exitOnBack || gameController.isBlocked) {
			ThreadControllerRegistry.mainThreadController
				.post { exitActivityIfNeeded(this) }
		} else {
			win.liveController.goLive()
		}
	}

	/**
	 * Runs on the GL thread with a copied event and drops keys until inputReady. While scrolling,
	 * every key is swallowed before the stage sees it. On key down, back calls handleBack, left
	 * resets the root on the main executor, and any other key animates the display state to 0.
	 * Otherwise the stage gets the first chance; unhandled center, enter, A or right-thumb presses
	 * animate it to 1, and back calls handleBack.
	 */
	private fun handleKey(event: KeyEvent, time: Long) {
		val keyCode = event.keyCode
		val stage = win.glView2.stage
		if (!this.inputReady) {
			return
		}
		if (isScrolling()) {
			if (event.action == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					handleBack()
					return
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					AppRuntime.instance.mainExecutor.execute { runRootResetLater(this@TvFragment) }
					return
				}
				win.glView2.mainScreen.playerView.displayState().animateTo(0)
			}
			return
		}
		if (stage.dispatchKey(KeyInputEvent(event, time), time)) return

		if (event.action == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
				win.glView2.mainScreen.playerView.displayState().animateTo(1)
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				handleBack()
			}
		}
	}
	private fun runRootResetLater(tvFragment: TvFragment) {
		tvFragment.rootFragment.resetRoot()
	}

	/**
	 * && binds tighter than ||: true for mode 1 with value exactly 0, or for any negative value.
	 * Example: mode 0, value -0.5 gives true; mode 1, value 0.3 gives false.
	 */
	private fun isScrolling(): Boolean {
		val playerView = win.glView2.mainScreen.playerView
		val state = playerView.displayState()
		val mode = state.mode
		val value = state.value
		return mode == 1 && value == 0f || value < 0f
	}

	/**
	 * Only request code 2, used by both organizer launchers, is handled, and the result code is
	 * ignored. applySelectedLandscape returns early on a missing intent or extra. The overlay is
	 * undone only when nativeWindowCount is nonzero.
	 */
	private fun handleActivityResult(requestCode: Int, tvFragment: TvFragment, intent: Intent?) {
		if (requestCode == 2) {
			tvFragment.applySelectedLandscape(intent)
			if (tvFragment.win.nativeWindowCount != 0) {
				tvFragment.showWindowNormal()
			}
		}
	}

	private fun runSafely(action: Runnable) {
		action.run()
	}

	/**
	 * Change listener added by applyScreenInput; once loading ends it shows the notice and panel
	 * and unregisters itself, so it acts only once.
	 */
	private fun onGlInitialLocationChange(event: Event) {
		val remotePlayingLocationController = win.landscapeViewModel.locationController
		if (!remotePlayingLocationController.isLoading) {
			val tvScreen = win.glView2.mainScreen as TvScreen
			val weatherNotice = checkNotNull(tvScreen.weatherNotice)
			weatherNotice.show()
			remotePlayingLocationController.change.removeListener(::onGlInitialLocationChange)
			tvScreen.sideInset.controlPanel().isVisible = true
		}
	}

	/**
	 * Returns at once when there is no selectedLandscapeId. It turns on TV mode, and remembers the
	 * id as the last landscape only when it has the prefix. The id is stored on the geolocation or
	 * on the current location's info, then saved and published. The window switches on the GL
	 * thread unless it has been disposed by then.
	 */
	fun applySelectedLandscape(intent: Intent?) {
		val stringExtra = intent?.getStringExtra("selectedLandscapeId") ?: return
		GeneralOptions.setTvMode(true)
		if (stringExtra.startsWith("com.yowindow.")) {
			GeneralOptions.landscapeSettings().last = stringExtra
		}
		val locationController = getWindowRef().landscapeViewModel.locationController
		val locationManager = locationController.locationManager
		val infoFromStore = LocationStore.getLocationInfo(locationManager.resolveId(locationController.currentInfo().getId()))
		if (locationController.isGeoLocation) {
			locationManager.geoLocation.landscapeId = stringExtra
		} else {
			infoFromStore.setLandscapeId(stringExtra)
		}
		infoFromStore.apply()
		locationManager.save()
		locationManager.publish()
		win.glThreadController.schedule(object : Job() {
			override fun run() {
				if (win.isDisposed()) return
				win.setLandscape(stringExtra, false)
			}
		})
	}

	/**
	 * Both launchers send the same extras and request code 2 and call showWindowOverlay first;
	 * handleActivityResult undoes it. This one opens the TV organizer.
	 */
	fun openLandscapeActivity(str: String?) {
		val intent = Intent(this.activity, TvLandscapeOrganizerActivity::class.java)
		intent.putExtra("openEnabled", false)
		intent.putExtra("selectedLandscapeId", str)
		intent.putExtra("extra_open_camera_enabled", false)
		intent.putExtra("extra_landscape_selection_mode", true)
		showWindowOverlay()
		startActivityForResult(intent, 2)
	}

	/**
	 * Same request as openLandscapeActivity, aimed at the general landscape organizer activity.
	 */
	fun openLandscapeOrganizer(str: String?) {
		val intent = Intent()
		intent.putExtra("openEnabled", false)
		intent.putExtra("selectedLandscapeId", str)
		intent.putExtra("extra_open_camera_enabled", false)
		intent.putExtra("extra_landscape_selection_mode", true)
		intent.setClass(requireActivity(), LandscapeOrganizerActivity::class.java)
		showWindowOverlay()
		startActivityForResult(intent, 2)
	}

	fun loadLocation() {
		loadLocationOrFallback()
	}

	fun getWindowRef(): AndroidWindow {
		return win
	}

	fun onIntentReceived(intent: Intent) {
		// The action is compared ignoring case; other actions are ignored.
		if ("android.intent.action.VIEW".equals(intent.action, true)) {
			handleViewIntent(intent)
		}
	}

	/**
	 * A null data string throws IllegalStateException. A literal "error", a JSON parse failure
	 * (logged) or a null geoname_id end quietly. Selection runs on the GL thread and is skipped
	 * when destroyed or when that id is already the main location.
	 */
	private fun handleViewIntent(intent: Intent) {
		val dataString = checkNotNull(intent.dataString)
		if (dataString == "error") {
			return
		}
		var str: String? = null
		try {
			str = JsonUtils.getStringField(JSONObject(dataString), "geoname_id")
		} catch (e: JSONException) {
			Log.logError(e)
		}
		if (str == null) {
			return
		}
		val locationId: String = str
		this.win.glThreadController.schedule(object : Job() {
			override fun run() {
				if (this@TvFragment.destroyed) {
					return
				}
				if (getWindowOf(this@TvFragment).landscapeViewModel.locationController.mainInfo?.getId() == locationId) {
					return
				}

				getWindowOf(this@TvFragment).selectLocation(locationId, false)
			}
		})
	}

	/**
	 * Results that arrive before the window has opened are handled once, on the next onOpened
	 * signal.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		val tvFragment = this
		val action = Runnable { handleActivityResult(requestCode, tvFragment, intent) }
		if (this.win.isOpened()) {
			action.run()
		} else {
			this.win.onOpened.once { runSafely(action) }
		}
	}

	/**
	 * Acts only on a real orientation change. The width is captured right away, before relayout,
	 * so the listener fires once a layout reports a different width.
	 */
	override fun onConfigurationChanged(configuration: Configuration) {
		val orientation = configuration.orientation
		super.onConfigurationChanged(configuration)
		if (this.lastOrientation != orientation) {
			this.lastOrientation = orientation
			val requireView = requireView()
			requireView.viewTreeObserver.addOnGlobalLayoutListener(
				OrientationLayoutListener(requireView, requireView.width, this)
			)
		}
	}

	/**
	 * Copies the host activity's paused state so updateVolume is right before the first onResume
	 * or onPause; other hosts keep true.
	 */
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		log("TvFragment.onCreate()")
		Telemetry.setEnabled(true)
		val activity = this.activity
		this.permissionUiController = PermissionUiController(this)
		if (activity is TvActivity) {
			this.paused = activity.paused
		} else if (activity is MainActivity) {
			this.paused = activity.isPaused()
		}
	}

	/**
	 * If the runtime library or resources failed, no window is built. The error dialog and crash
	 * report run on the main thread, and the bare layout is returned with win uninitialized, which
	 * the lifecycle methods check.
	 */
	override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
		val intent = requireActivity().intent
		val viewInflate = layoutInflater.inflate(R.layout.tv_fragment, viewGroup, false)
		

		if (!(AppRuntime.rslibLoadFailed || AppRuntime.resourceError != null)) {
			this.splashView = viewInflate.findViewById(R.id.splash_view)
			val frameLayout = viewInflate.findViewById<FrameLayout>(R.id.main_content)
			val landscapeSettingsController = LandscapeSettingsController()
			try {
				// Bad intent input only shows a toast; setup continues with whatever the
				// controller holds.
				landscapeSettingsController.readIntent(intent)
			} catch (e: YoActivityInputException) {
				Toast.makeText(
					getActivity(),
					Localizer.localize("Landscape load error"),
					Toast.LENGTH_SHORT
				).show()
			}
			// A null container throws here.
			this.win = TvLandscapeWindow(this@TvFragment, checkNotNull(viewGroup))
			this.win.container = frameLayout
			this.win.settingsController = landscapeSettingsController
			this.win.setStartMode(3)
			// Callbacks are registered before init() and the load task start, so they are in place
			// before the window can signal.
			this.win.onViewReady.add(splashRunner)
			this.win.onStarted.add(this.resumeRunner)
			this.win.onOpened.add(this.locationRunner)
			this.win.init()
			checkNotNull(this.win.loadTask).start()
			backStackController = BackStackController(this.win)
			// Opens the back stack at the target read from the launching intent.
			if (landscapeSettingsController.target != null) {
				backStackController.navigate(landscapeSettingsController.target!!)
			}
			return viewInflate
		}
		AppHost.runOnMainThread(object : Job() {
			override fun run() {
				if (AppRuntime.rslibLoadFailed) {
					ResourceDialogs.show(requireActivity(), "tv-rslib").show()
					CrashReporter.report(RuntimeException("TV, Rslib load error reported"))
					return
				}
				ResourceDialogs.show(requireActivity(), "tv-res").show()
				CrashReporter.report(RuntimeException("TV, Resource NOT found dialog shown"))
			}
		})
		return viewInflate
	}

	override fun onDestroy() {
		super.onDestroy()
		// Set before any cleanup so jobs still queued on either thread bail out.
		this.destroyed = true
		permissionUiController.dispose()
		if (this.locationSubscribed) {
			YoModel.options.onChange.removeListener(this.optionsListener)
		}
		// Without a window, backStackController was never created either, so returning here also
		// avoids touching it.
		if (!this::win.isInitialized) {
			return
		}
		this.win.onViewReady.remove(this.splashRunner)
		this.win.onStarted.remove(this.resumeRunner)
		this.win.onOpened.remove(this.locationRunner)
		// The key listener and map layer are only set up once home and GL are ready, so their
		// cleanup applies only then; the window is disposed in either case.
		if (this.win.isHomeReady() && this.win.isGlReady()) {
			this.win.glView2.mainView.setOnKeyListener(null)
			val controller = this.mapLayer
			if (controller != null) {
				val eventQueue: EventQueue? = controller.onActionOrNull
				eventQueue?.remove(this.layerRunner)
			}
			
			this.mapLayer = null
			val locationController = this.win.landscapeViewModel.locationController
			if (locationController.change.has(::onGlInitialLocationChange)) {
				locationController.change.removeListener(::onGlInitialLocationChange)
			}
		}
		
		backStackController.dispose()
		this.win.dispose()
	}

	/**
	 * paused is set before updateVolume so the volume drops to 0; the volume is left alone until
	 * the window is ready.
	 */
	override fun onPause() {
		super.onPause()
		Log.logInfo("TvActivity.onPause()")
		if (this.destroyed || !this::win.isInitialized) {
			return
		}
		this.paused = true
		this.win.pause()
		if (!this.win.isReady()) {
			return
		}
		updateVolume()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// Forwards only when the controller handles code 2, the only code
		// requestPermissionsWithCallback uses.
		if (!permissionUiController.handles(2)) {
			return
		}
		permissionUiController.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
	}

	/**
	 * Clearing paused first lets updateVolume restore the volume from SoundOptions.
	 */
	override fun onResume() {
		super.onResume()
		log("TvActivity.onResume()")
		if (this.destroyed || !this::win.isInitialized) {
			return
		}
		this.paused = false
		this.win.resume()
		if (!this.win.isReady()) {
			return
		}
		updateVolume()
	}

	override fun onStart() {
		super.onStart()
		if (this::win.isInitialized) {
			this.win.start()
		}
		log("TvActivity.onStart()")
	}

	override fun onStop() {
		super.onStop()
		if (this::win.isInitialized) {
			this.win.stop()
		}
		log("TvActivity.onStop()")
	}

	/**
	 * Waits for a layout where first's width differs from second, then removes itself and
	 * dispatches target's event queue; identical-width layouts are ignored.
	 */
	private class OrientationLayoutListener(
		private val first: View,
		private val second: Int,
		private val target: TvFragment
	) : ViewTreeObserver.OnGlobalLayoutListener {
		override fun onGlobalLayout() {
			if (first.width != second) {
				first.viewTreeObserver.removeOnGlobalLayoutListener(this)
				target.getEventDispatcher().dispatch()
			}
		}
	}

	/**
	 * Pairs with showWindowOverlay: overlay before a native activity opens, normal after it
	 * closes.
	 */
	fun showWindowNormal() {
		this.win.afterNativeWindowClosed()
	}

	fun showWindowOverlay() {
		this.win.beforeNativeWindowOpen()
	}
	/**
	 * Every permission request uses code 2, matching the check in onRequestPermissionsResult.
	 */
	fun requestPermissionsWithCallback(permissions: Array<String>, callback: PermissionCallback) {
		permissionUiController.request(2, permissions, callback)
	}
	fun getEventDispatcher() = eventDispatcher

	val rootFragment: TvRootFragment
		get() = requireParentFragment() as TvRootFragment

	/**
	 * SoundOptions.volume scaled by 0.2, or 0 while paused. Example: volume 0.5 gives 0.1; the
	 * same value paused gives 0.
	 */
	fun updateVolume() {
		var f = SoundOptions.volume * 0.2f
		if (this.paused) {
			f = 0.0f
		}
		this.win.soundManager.setVolume(f)
	}

	/**
	 * Helpers take the fragment explicitly so runners and posted jobs can reach its private
	 * members.
	 */
	companion object {
		private fun queueRootReset(fragment: TvFragment) {
			ThreadControllerRegistry.mainThreadController
				.post { runRootReset(fragment) }
		}
		private fun runRootReset(fragment: TvFragment) {
			fragment.rootFragment.resetRoot()
		}

		private fun onSplashReadyStatic(tvFragment: TvFragment) {
			tvFragment.onWindowReady()
		}

		private  fun onOpenScreenStatic(tvFragment: TvFragment) {
			tvFragment.showMainContent()
		}

		private
		fun subscribeToOptionsStatic(tvFragment: TvFragment) {
			tvFragment.subscribeToOptions()
		}

		private fun setInitialLocationPending(tvFragment: TvFragment, pending: Boolean) {
			tvFragment.initialLocationPending = pending
		}

		/**
		 * Used by GL jobs to reach the window.
		 */
		fun getWindowOf(tvFragment: TvFragment): TvLandscapeWindow {
			return tvFragment.win
		}

		fun applyInitialUpdate(tvFragment: TvFragment) {
			tvFragment.applyScreenInput()
		}

		fun applyKeepScreenOnFrom(tvFragment: TvFragment) {
			tvFragment.applyKeepScreenOn()
		}

		/**
		 * The fragment may be destroyed between posting and running, so the check is repeated
		 * here.
		 */
		private fun exitActivityIfNeeded(fragment: TvFragment) {
			if (fragment.destroyed) {
				return
			}
			fragment.requireActivity().onBackPressed()
		}

		/**
		 * Runs on the GL thread and stores the layer so onDestroy can remove layerRunner again.
		 */
		private fun bindLayerFromWindow(tvFragment: TvFragment): Unit {
			val glView2 = tvFragment.win.glView2
			val stage = glView2.stage
			val layer = stage.root.mapLayer()
			val eventQueue = layer.onAction
			eventQueue.add(tvFragment.layerRunner)
			tvFragment.mapLayer = layer
		}

		private fun dispatchKeyStatic(fragment: TvFragment, keyEvent: KeyEvent, time: Long) {
			fragment.handleKey(keyEvent, time)
		}

		// Key events are copied and handled on the GL thread; left and back are always consumed
		private fun onKeyPressed(
			fragment: TvFragment,
			view: View?,
			keyCode: Int,
			keyEvent: KeyEvent
		): Boolean {
			// The copy and the arrival time are taken on the UI thread, so the GL job works from
			// them, not from the original object or its own run time.
			val eventCopy = KeyEvent(keyEvent)
			val time = Platform.nanoTime()
			fragment.win.glThreadController.post { dispatchKeyStatic(fragment, eventCopy, time) }
			// Keys other than left and back return false and so continue through normal view
			// handling too.
			var consumed = false
			// DPAD_LEFT and BACK are reported consumed here even though the GL-side handler decides
			// later what they do, so the system never acts on them itself.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
				consumed = true
			}
			return consumed
		}
	}
}
