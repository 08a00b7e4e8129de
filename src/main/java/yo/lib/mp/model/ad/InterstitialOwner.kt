/*
 * Holds one interstitial ad, created lazily from YoAdvertisingAccess.primaryAdvertising with the
 * given id. load() builds a request, optionally with the selected location's coordinates and a
 * non-personalized flag, and the listener reports the outcome through onLoadFinish. Closing the ad
 * fires onClosed and immediately starts the next load. wasLoaded records whether load() has ever
 * run, so isLoaded, isLoading and dispose don't create the interstitial just to query it.
 */
package yo.lib.mp.model.ad

import adrequest.AdError
import adcore.AdListener2
import ads.InterstitialAd
import targeting.AdLocation as GeoLocation
import geometry.DebugFlags
import app.location.LocationInfoCache as LocationStore
import rs.core.debugLog
import rs.core.event.EventSignal
import rs.core.severe
import yo.lib.mp.model.YoModel

open class InterstitialOwner(private val id: String) {

    private var isDisposing = false

    private var isReady = false

    /**
     * The first access throws IllegalStateException if primaryAdvertising is null.
     */
    protected val interstitial: InterstitialAd by lazy {
        val primaryAdvertising = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        primaryAdvertising.createInterstitial(id).apply {
            setListener(this@InterstitialOwner.adListener)
        }
    }

    var onLoadFinish = EventSignal()

    protected var wasLoaded = false

    var onClosed = EventSignal()

    fun dispose() {
        isDisposing = true
        // The interstitial is touched only after load() has run; otherwise this access would
        // create it.
        if (wasLoaded) {
            interstitial.setListener(null)
        }
    }

    private val adListener = object : AdListener2() {
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)
            // After dispose() this load returns early without a request.
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            severe("Admob.interstitial.onAdFailedToLoad()")
            val error = AdError().apply {
                code = errorCode
            }
            // onLoadFinish fires on failure as well, carrying the AdError; on success it carries
            // null.
            onLoadFinish.dispatch(error)
        }

        override fun onAdImpression() {
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            debugLog(DebugFlags.adsLog, "Admob.interstitial.onAdLoaded()")
            // Once disposing, success is no longer dispatched; failures still are.
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }
    }

    fun isLoaded() = wasLoaded && interstitial.isLoaded()

    fun isLoading() = wasLoaded && interstitial.isLoading()

    fun load() {
        // This is set before the disposing check, so even a load() call that returns early counts
        // as having loaded.
        wasLoaded = true
        if (isDisposing) return
        val primaryAdvertising = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        val builder = primaryAdvertising.createRequestBuilder()
        // These checks throw IllegalStateException when a request is already loaded or still
        // loading.
        check(!isLoaded()) { "Already loaded" }
        check(!isLoading()) { "Loading is in progress" }
        val isSetLocation: Boolean = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val location = locationManager.resolveId(locationManager.getSelectedId())
        val info = LocationStore.findInfo(location)
        // Coordinates are attached only when cached info exists for the selected location and the
        // remote flag allows it, with a fixed accuracy of 1000 metres.
        if (info != null) {
            val latLng = info.getCoordinates()
            if (isSetLocation) {
                val location = GeoLocation()
                location.latitude = latLng.latitude.toDouble()
                location.longitude = latLng.longitude.toDouble()
                location.accuracy = LOCATION_ACCURACY_IN_METERS
                builder.setLocation(location)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) {
            builder.setNonPersonalized()
        }
        var adRequest = builder.build()
        interstitial.load(adRequest)
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000.0f
    }
}
