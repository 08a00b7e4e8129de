package components

import app.location.LocationManager
import app.preferences.PreferenceHelpersKt
import distribution.Store
import geometry.ContextHolder
import yo.core.options.AppPreferences
import yo.core.options.OptionsManager

/**
 * The app-wide services that settings code reaches: the key-value preferences, the options
 * manager, and what the store the build is distributed through allows.
 */
object AppComponents {
    private var preferences: PreferenceHelpersKt? = null
    private var options: OptionsManager? = null

    /** The user's locations, created on first use. */
    val locationManager: LocationManager by lazy { LocationManager() }

    /** Created on first use, from the application context. */
    @Synchronized
    fun preferences(): PreferenceHelpersKt =
        preferences ?: PreferenceHelpersKt(ContextHolder.context).also { preferences = it }

    @Synchronized
    fun options(): OptionsManager = options ?: OptionsManager().also { options = it }

    val vendor: Store
        get() = cc.AppComponents.store

    val platform: Store
        get() = cc.AppComponents.store

    fun rootDomain(): String = app.config.AppComponents.domain()

    /** Ads belong to the monetized flavor only. */
    fun isAdsSupported(): Boolean = cc.AppComponents.isMonetized()

    fun canShowAds(): Boolean = isAdsSupported() && AppPreferences.isAdsEnabled

    /** Play's in-app update flow exists only in the Google Play build. */
    fun isImmediateAppUpdateSupported(): Boolean = cc.AppComponents.store == Store.GOOGLE_PLAY

    /** The notice that payment through Google Play works again is for Google Play builds. */
    fun isPaymentBackSoonRuEnabled(): Boolean = cc.AppComponents.store == Store.GOOGLE_PLAY

    /** Called by YoModel.start(): the preferences are made at once, not on first use. */
    fun start() {
        preferences()
    }

    /** Called when YoModel's load has finished: location changes held back while loading go out. */
    fun onLoaded() {
        locationManager.publish()
    }
}
