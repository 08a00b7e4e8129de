package config

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import app.platform.DeviceInfo
import geometry.ContextHolder
import geometry.DebugFlags

/**
 * Flags of the app and facts about the device and screen that layouts and background work read.
 * Defaults are those of a release build.
 */
object AppFlags {
    @JvmField
    val instance: AppFlags = this

    /** Background work goes through WorkManager; workers enqueue only while this is on. */
    @JvmField
    var workManagerEnabled = true

    @JvmField
    var debug = false

    var enableDownload = true

    /** The host listens for the screen turning on and off. */
    var screenBroadcast = true

    val workEnabled: Boolean
        get() = workManagerEnabled

    val isWorkEnabled: Boolean
        get() = workManagerEnabled

    val osName = "Android"

    val osVersion: Int
        get() = Build.VERSION.SDK_INT

    val screenWidth: Int
        @JvmName("screenWidthPx") get() = getScreenWidth()

    val screenHeight: Int
        @JvmName("screenHeightPx") get() = getScreenHeight()

    private val context: Context
        get() = ContextHolder.context

    fun isBeta(): Boolean = DebugFlags.isBeta

    fun isTestMode(): Boolean = DebugFlags.isTestMode

    fun isTv(): Boolean = DeviceInfo.isTv()

    fun isTablet(): Boolean = DeviceInfo.isTablet()

    fun isPhone(): Boolean = DeviceInfo.isPhone()

    fun isLargeScreen(): Boolean {
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isAndroid(): Boolean = true

    fun getApiLevel(): Int = Build.VERSION.SDK_INT

    fun getScreenWidth(): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(): Int = context.resources.displayMetrics.heightPixels

    fun getUiScale(): Float = context.resources.displayMetrics.density

    /** Phones get the compact HUD. */
    fun isCompactHud(): Boolean = isPhone()

    /** Tablets center the location header. */
    fun isCentered(): Boolean = isTablet()

    fun isMicroTimePosition(): Boolean = false

    fun isUgcAllowed(): Boolean = true

    fun isHomeSupported(): Boolean = true

    fun isNativePopupAllowed(): Boolean = true

    fun isPromoDisabled(): Boolean = false

    fun isForumEnabled(): Boolean = true

    /** No remote count is known. */
    fun getRemoteCount(): Int = -1

    /** A move further than the system's touch slop is a drag. */
    fun dragThreshold(): Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /** A drag across the whole screen width moves the time by one unit. */
    fun timeScrollUnit(): Float = getScreenWidth().toFloat()

    /** Milliseconds after the last touch before the landscape counts as let go. */
    fun detouchDelay(): Long = 500L

    fun canRequestLocation(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun version(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getBaseText(): String = context.applicationInfo.loadLabel(context.packageManager).toString() + " " + version()
}
