package geometry

import android.location.Location
import rs.core.log
import rs.core.severe
import targeting.AdLocation

/**
 * Debug switches of the program. All default to a release build: nothing here enables a debug or
 * test path unless the program or a test sets it.
 */
object DebugFlags {
    @JvmField var isDebug = false
    @JvmField var enabled = false
    @JvmField var debug = false
    @JvmField var debugMode = false
    @JvmField var isDebugMode = false
    @JvmField var isDebugBuild = false
    @JvmField var isDevMode = false
    @JvmField var isBeta = false
    @JvmField var isTest = false
    @JvmField var isTestMode = false
    @JvmField var isTesting = false
    @JvmField var isDemo = false
    @JvmField var isMockEnabled = false
    @JvmField var isScreenshotMode = false
    @JvmField var isCleanScreen = false
    @JvmField var isSlowDevice = false
    @JvmField var isNewYear = false
    @JvmField var isLogEnabled = false
    @JvmField var isStrictMode = false
    @JvmField var strictMode = false
    @JvmField var strictChecks = false
    @JvmField var checksEnabled = false
    @JvmField var debugChecks = false
    @JvmField var assertionsEnabled = false
    @JvmField var duplicateCheckEnabled = false
    @JvmField var bitmapLeakCheck = false
    @JvmField var verboseLogging = false
    @JvmField var reportingEnabled = true
    @JvmField var adsLog = false
    @JvmField var skuToasts = false
    @JvmField var debugToasts = false
    @JvmField var showZoomToast = false
    @JvmField var debugPanel = false
    @JvmField var debugTools = false
    @JvmField var showDebugInfo = false
    @JvmField var showAdvanced = false
    @JvmField var showHiddenActions = false
    @JvmField var showSeasonSection = false
    @JvmField var hideDebugViews = false
    @JvmField var hideLiveButton = false
    @JvmField var hideNowPanelExtras = false
    @JvmField var alwaysShowAlertList = false
    @JvmField var bannerPortraitOnly = false
    @JvmField var forceTips = false
    @JvmField var disableCat = false
    @JvmField var disableEffects = false
    @JvmField var reducedEffects = false
    @JvmField var noAnimation = false
    @JvmField var noTouch = false
    @JvmField var minimalUi = false
    @JvmField var suppressActions = false
    @JvmField var sceneEnabled = false
    @JvmField var regionDetection = true
    @JvmField var useBackoff = true
    @JvmField var skipLaunchStuckCheck = false
    @JvmField var hasOverride = false
    @JvmField var overrideLevel = 0

    /** Speeds up (below 1) or slows down scripted time in debug runs. */
    @JvmField var timeFactor = 1f
    @JvmField var scale = 1f

    const val TAG = "ads"
    const val nativeAdLogTag = "nativeAd"

    @JvmStatic
    fun log(message: String, details: String?) = log("$message: $details")

    @JvmStatic
    fun logError(message: String, details: String?) = severe("$message: $details")

    @JvmStatic
    fun availableMemoryMb(): Long {
        val runtime = Runtime.getRuntime()
        return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024)
    }

    /** Dp to pixels at the density of the screen. */
    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * ContextHolder.context.resources.displayMetrics.density)

    /** The place an ad request targets, as an Android location. */
    @JvmStatic
    fun toAndroidLocation(location: AdLocation): Location = Location("ad").apply {
        latitude = location.latitude
        longitude = location.longitude
        accuracy = location.accuracy
    }

    /** The app's UI root: the UI atlas that the window has loaded. */
    object Root {
        @JvmField var atlas: rs.lib.mp.pixi.TextureAtlas? = null

        fun getAtlas(): rs.lib.mp.pixi.TextureAtlas = checkNotNull(atlas) { "the UI atlas is not loaded" }
    }

    @JvmStatic
    fun getRoot(): Root = Root

    /** The size of [activity]'s screen in pixels. */
    @JvmStatic
    fun screenSize(activity: android.app.Activity): android.graphics.Point {
        val metrics = activity.resources.displayMetrics
        return android.graphics.Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** Opens the debug settings screen. */
    @JvmStatic
    fun showDebugInfo(activity: android.app.Activity) {
        activity.startActivity(android.content.Intent().setClassName(activity, "yo.host.ui.options.DebugSettingsActivity"))
    }

    /** The array holds the value. */
    @JvmStatic
    fun contains(values: Array<String>, value: String): Boolean = values.contains(value)
}
