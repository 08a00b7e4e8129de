package app.landscape

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidutil.PhotoIntents
import app.guide.FiveStarDialogController
import app.storage.StorageRequestCallback
import app.window2.AndroidWindow
import oc.AppHost
import appupdate.AppUpdateController
import permissionui.PermissionUiController
import rs.core.log
import xl.ActivityResultController
import yo.app.R
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity

/**
 * The main screen: owns the landscape window (GL view, HUD, guides), the landscape organizer shown
 * as a child fragment, the alarm and notification intents that bring the screen to the front, and
 * the screens opened from the window. The window is ready (isAppReady) once it has opened.
 */
class MainFragment : Fragment() {

    /** The main screen's landscape window; the fragment hands its life cycle on to it. */
    private class MainWindow(val host: MainFragment, view: View) : AndroidWindow(host.requireContext(), view, "main") {
        init {
            fragment = host
        }

        override fun onWindowSetup() {
            host.tryDeferredStart()
        }

        override fun dispatchAction(action: Int) {
            log("MainWindow.dispatchAction($action)")
        }

        override fun requestPermissions(permissions: Array<out String>?, callback: StorageRequestCallback) {
            if (permissions == null) return
            @Suppress("UNCHECKED_CAST")
            host.permissionUiController.request(REQUEST_STORAGE, permissions as Array<String>) { grants ->
                callback.invoke(grants.isNotEmpty() && grants.all { it == 0 })
            }
        }
    }

    private lateinit var win: MainWindow
    lateinit var permissionUiController: PermissionUiController
        private set

    /** Asks the user to rate the app. */
    val fiveStarDialogController by lazy { FiveStarDialogController(this) }

    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    @get:JvmName("activityResults")
    val activityResultController = ActivityResultController()
    var appUpdateController: AppUpdateController? = null

    private lateinit var alarmController: MainAlarmController
    private var notificationIntentHandler: NotificationIntentHandler? = null

    var isDisposed = false
        private set
    var isAppReady = false
        private set
    /** Epoch millis of the user's last touch or key, read by the alarm's wake timer. */
    var lastActivityTime = System.currentTimeMillis()
        private set
    private var deferredStartPending = true
    private var nativePopupCount = 0

    private val onOpened: () -> Unit = { onWindowOpened() }

    fun getActivityResultController(): ActivityResultController = activityResultController

    val windowController: AndroidWindow
        get() = win

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("MainFragment.onCreate()")
        permissionUiController = PermissionUiController(this)
        landscapeOrganizerController = LandscapeOrganizerController(this)
        if (savedInstanceState != null) landscapeOrganizerController.onRestore()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        view.setOnTouchListener { _, _ -> onUserActivity(); false }
        win = MainWindow(this, view)
        win.container = view.findViewById<FrameLayout>(R.id.main_content)
        win.onOpened.addListener(onOpened)
        win.init()
        checkNotNull(win.loadTask).start()
        AppHost.loadHost { if (!isDisposed) win.onHostLoaded() }
        alarmController = MainAlarmController(this)
        notificationIntentHandler = NotificationIntentHandler(this)
        return view
    }

    override fun onStart() {
        super.onStart()
        win.start()
    }

    override fun onResume() {
        super.onResume()
        onUserActivity()
        win.resume()
        landscapeOrganizerController.onResumed()
    }

    override fun onPause() {
        win.pause()
        alarmController.pause()
        super.onPause()
    }

    override fun onStop() {
        win.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        landscapeOrganizerController.onDestroyView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        isDisposed = true
        permissionUiController.dispose()
        notificationIntentHandler?.release()
        notificationIntentHandler = null
        if (this::win.isInitialized) {
            alarmController.dispose()
            win.onOpened.removeListener(onOpened)
            exitAdController?.dispose()
            win.dispose()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) return
        appUpdateController?.onActivityResult(requestCode, resultCode)
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("UNCHECKED_CAST")
        permissionUiController.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
    }

    /** Called by the activity on each new intent; it is handled once the window is ready. */
    fun onNewIntent(intent: Intent) {
        if (!this::win.isInitialized) return
        win.onNewIntent(intent)
        if (isAppReady) handleIntent(intent)
    }

    fun onUserActivity() {
        lastActivityTime = System.currentTimeMillis()
    }

    /** Back is taken by the organizer first, then by the window (zoom, edit mode). */
    fun onBackPressed(callback: (Boolean) -> Unit) {
        if (landscapeOrganizerController.handleBackPressed()) {
            callback(true)
            return
        }
        val exitAd = exitAdController
        // Backing out of the main screen asks through the exit dialog, whose exit finishes the activity.
        win.checkLicense { handled -> if (handled || exitAd == null) callback(handled) else exitAd.openDialog(null) }
    }

    private var exitAdController: yo.app.view.ads.ExitAdController? = null

    private fun onWindowOpened() {
        isAppReady = true
        landscapeOrganizerController.applyPendingResult()
        if (components.AppComponents.isImmediateAppUpdateSupported()) appUpdateController = AppUpdateController(requireActivity(), app.update.GoogleAppUpdate())
        win.geoBridge.startFirstGuide()
        tryDeferredStart()
        win.startWizard()
        if (cc.AppComponents.isMonetized()) exitAdController = yo.app.view.ads.ExitAdController(this).also { it.start() }
    }

    /** Handles the intent that started the activity, once, after the window is ready. */
    fun tryDeferredStart() {
        if (!isAppReady || !deferredStartPending) return
        deferredStartPending = false
        handleIntent(requireActivity().intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.hasExtra("_id")) {
            alarmController.handleAlarmIntent2(intent)
            return
        }
        if (intent.hasExtra(NotificationExtras.EXTRA_ACTION_ID) || intent.hasExtra("landscape") || intent.hasExtra("versionCode")) {
            notificationIntentHandler?.handleNotificationIntent(intent)
        }
    }

    /** A native (Android) window covers the landscape: the window pauses its drawing. */
    fun onBeforeNativeWindowOpen() {
        win.beforeNativeWindowOpen()
    }

    fun onAfterNativeWindowClosed() {
        win.afterNativeWindowClosed()
    }

    /** Pop-up form: each close is paired with an open, so a close without an open is ignored. */
    fun onBeforeNativeWindowOpen2() {
        nativePopupCount++
        win.beforeNativeWindowOpen()
    }

    fun onAfterNativePopupClosed2() {
        if (nativePopupCount == 0) return
        nativePopupCount--
        win.afterNativeWindowClosed()
    }

    fun openCamera() {
        activityResultController.launch(REQUEST_CAMERA, this, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    fun openGallery() {
        activityResultController.launch(REQUEST_GALLERY, this, PhotoIntents.pickImage())
    }

    fun openWeatherAlertActivity(abstractId: String, alertId: String) {
        val intent = Intent(requireContext(), WeatherAlertActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        intent.putExtra("alertId", alertId)
        startActivity(intent)
    }

    fun openWeatherAlertList(abstractId: String) {
        val intent = Intent(requireContext(), WeatherAlertListActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        startActivity(intent)
    }

    fun openWeatherSettings2() {
        startActivity(Intent(requireContext(), ForecastWeatherSettingsActivity::class.java))
    }

    fun openCurrentWeatherSettings2() {
        startActivity(Intent(requireContext(), CurrentWeatherSettingsActivity::class.java))
    }

    companion object {
        /** Set by the host in debug builds. */
        @JvmField
        var debug = false

        private const val REQUEST_STORAGE = 3
        private const val REQUEST_CAMERA = 11
        private const val REQUEST_GALLERY = 12
        private const val REQUEST_MENU = 13
    }

    /** Opens the landscape organizer over the screen. */
    val controller: LandscapeOrganizerController
        get() = landscapeOrganizerController

    /** Opens other apps from the screen. */
    val navigationController = NavigationController()

    inner class NavigationController {
        /** Starts the app of that package, or its store page when it is not installed or [storePage] asks for it. */
        fun open(packageName: String, storePage: Boolean) {
            val context = requireContext()
            val launch = if (storePage) null else context.packageManager.getLaunchIntentForPackage(packageName)
            val intent = launch ?: Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                log("no app opens $packageName")
            }
        }
    }

    /** The activity over which the main screen's wizards show their dialogs. */
    val wizardHost: android.app.Activity
        get() = requireActivity()

    /**
     * Asks the user which weather they see at the shown location (the labels of WeatherConditions);
     * the pick is sent to the weather server by ReportWeatherWorker, while it is at most an hour old.
     */
    fun showWeatherReportDialog() {
        val locationId = yo.lib.mp.model.YoModel.locationManager.resolveId(win.gameView.location().getCurrentId())
        val info = app.location.LocationInfoCache.get(locationId)
        @Suppress("UNCHECKED_CAST")
        val conditions = (app.forecast.WeatherConditions.getConditionLabels() as Map<String, String>).entries.toList()
        val labels = conditions.map { app.localization.Localizer.translate(it.value) }.toTypedArray()
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(app.localization.Localizer.translate("What is the weather like?"))
            .setItems(labels) { _, which ->
                val data = yo.host.worker.WeatherJobData()
                data.setWeather(conditions[which].key)
                data.setUtcObserved(app.time.TimeUtils.currentTimeMillis())
                data.setHoldFor(REPORT_HOLD_FOR)
                data.setLocationId(locationId)
                if (info != null) {
                    data.setLat(info.position.latitude.toDouble())
                    data.setLon(info.position.longitude.toDouble())
                }
                yo.host.worker.ReportWeatherWorker.enqueueWork(requireContext(), data)
            }
            .setNegativeButton(app.localization.Localizer.translate("Cancel"), null)
            .create()
        dialog.setOnDismissListener { onAfterNativePopupClosed2() }
        onBeforeNativeWindowOpen2()
        dialog.show()
    }

    private val REPORT_HOLD_FOR = 60 * 60 * 1000L

    /** Opens the radar map of the selected location. */
    fun openRadarActivity2() {
        val manager = yo.lib.mp.model.YoModel.locationManager
        val id = manager.resolveId(manager.selectedId)
        val point = app.location.LocationInfoCache.findInfo(id)?.position
        val args = radar.RadarFragment.buildArgs(point?.latitude?.toDouble() ?: Double.NaN, point?.longitude?.toDouble() ?: Double.NaN, id)
        startActivity(Intent(requireContext(), yo.radar.RadarActivity::class.java).putExtras(args))
    }

    /** Shows the window's messages over the screen. */
    val shareController = ShareController()

    inner class ShareController {
        /** An alert with its buttons (OK where none; a tap runs the button's action) and the drawable named [imageId]. */
        fun showAlert(title: String?, message: String?, buttons: List<rs.lib.mp.ui.EventBox> = emptyList(), imageId: String? = null) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
            val image = imageId?.let { resources.getIdentifier(it, "drawable", requireContext().packageName) } ?: 0
            if (image != 0) builder.setView(android.widget.ImageView(requireContext()).apply { setImageResource(image) })
            buttons.getOrNull(0)?.let { b -> builder.setPositiveButton(b.text) { _, _ -> b.action?.invoke() } } ?: builder.setPositiveButton(android.R.string.ok, null)
            buttons.getOrNull(1)?.let { b -> builder.setNegativeButton(b.text) { _, _ -> b.action?.invoke() } }
            buttons.getOrNull(2)?.let { b -> builder.setNeutralButton(b.text) { _, _ -> b.action?.invoke() } }
            builder.show()
        }
    }

    /** The screen's overflow menu; during a sale its purchase entry shows the discount. */
    val overflowMenuController = OverflowMenuController()

    inner class OverflowMenuController {
        val fragment: MainFragment
            get() = this@MainFragment
        var discountPercent = 0
            private set

        fun applyDiscount(percent: Int) {
            discountPercent = percent
        }

        /** Shows the menu as a list; the window hears when a settings screen opened from it returns. */
        fun show() {
            win.maskDialog().applyDiscountState(yo.lib.mp.model.YoModel.licenseManager.discountPercent)
            val L = app.localization.Localizer
            val entries = linkedMapOf<String, () -> Unit>(
                L.translate("Units") to { openSettingsScreen(yo.host.ui.options.UnitsSettingsActivity::class.java) },
                L.translate("Get Full Version") + (if (discountPercent > 0) " -$discountPercent%" else "") to { win.maskDialog().showPurchase() },
                L.translate("Subscription") to { openSettingsScreen(yo.host.ui.options.SubscriptionSettingsActivity::class.java) },
                L.translate("Blocked users") to { openSettingsScreen(yo.host.ui.options.comments.BlockedCommentersActivity::class.java) },
                L.translate("Rate the app") to { win.maskDialog().showPurchaseOptions() })
            if (geometry.DebugFlags.isDebug) entries[L.translate("Debug")] = { openSettingsScreen(yo.host.ui.options.DebugSettingsActivity::class.java) }
            val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setItems(entries.keys.toTypedArray()) { _, which -> entries.values.elementAt(which)() }.create()
            dialog.setOnDismissListener { onAfterNativePopupClosed2() }
            onBeforeNativeWindowOpen2()
            dialog.show()
        }

        private fun openSettingsScreen(screen: Class<*>) {
            activityResultController.subscribe(REQUEST_MENU, rs.core.event.EventListener<Any> { win.onSettingsChanged() })
            activityResultController.launch(REQUEST_MENU, this@MainFragment, Intent(requireContext(), screen))
        }
    }

    /** Runs the screen's menu action from the window. */
    val testController = TestController()

    inner class TestController {
        fun runAll() {
            log("MainFragment.testController.runAll()")
        }
    }

    /** Opens the landscape in the window for editing; [callback] runs once the window shows it. */
    fun openLandscapeEditor(landscapeId: String, callback: () -> Unit) {
        win.editLandscapeController.setLandscapeId(landscapeId)
        val task = win.openLandscape(landscapeId, false)
        if (task == null) callback() else task.onFinishSignal.listen { callback() }
    }
}
