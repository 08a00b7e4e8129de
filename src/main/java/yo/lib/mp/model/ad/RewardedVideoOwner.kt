/*
 * Loads a rewarded video ad for an id through an ordered list of ad providers and reports progress
 * through the onAd signals. load creates the ad from the current provider and requests it.
 * adLoadCallback either remembers the successful provider, or clears the ad, arranges a later
 * retry and moves to the next provider, reloading at once until the index returns to its start.
 * Offline retries wait for connectivity, and online retries after internal or network errors run
 * through the repeater.
 */
package yo.lib.mp.model.ad

import app.download.Connectivity
import app.location.LocationInfoCache as LocationStore
import geometry.Repeater as AutoRepeater
import geometry.DebugFlags
import targeting.AdLocation
import ads.AdProvider
import ads.RewardedAd as RewardedVideoAd
import ads.RewardedLoadCallback
import rs.core.event.EventSignal
import rs.core.event.EventSignal2
import rs.core.p
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

abstract class RewardedVideoOwner(val id: String) {
    protected fun log(message: String) {
        if (!DebugFlags.isLogEnabled) return
        p(LOG_TAG, message)
    }

    var currentAdProviderIndex = 0
    var startAdProviderIndex = 0

    val currentAdProvider: AdProvider
        get() {
            return adProviderQueue[currentAdProviderIndex]
        }

    /**
     * Built lazily: a changed provider list forgets the remembered good provider, and a remembered
     * provider found in the list becomes both the current and the start index.
     */
    private val adProviderQueue by lazy {
        val queue = YoModel.ad.composeAdProviderQueue()
        val queueRepr = queue.joinToString(",") { it.id }

        // check if we use the same providers
        if (AppPreferences.lastRewardedProviders != queueRepr) {
            AppPreferences.setLastRewardedProviders(queueRepr)
            AppPreferences.setLastGoodRewardedProviderId(null)
        }

        // search last "good" content provider
        val lastGoodProviderId = AppPreferences.lastGoodRewardedProviderId
        val index = queue.indexOfLast { it.id == lastGoodProviderId }

        if (index != -1) {
            currentAdProviderIndex = index
            startAdProviderIndex = index
        }

        queue
    }

    val onAdClosed = EventSignal<Unit>()
    val onAdLoadError = EventSignal<Unit>()
    val onAdLoaded = EventSignal<Unit>()
    val onRewarded = EventSignal<Unit>()
    var rewardedAd: RewardedVideoAd? = null

    var isLoading = false
        private set

    val isLoaded: Boolean
        get() = rewardedAd?.isLoaded() ?: false


    var isWaitingForConnectionToLoad = false

    var isRewarded = false
        protected set

    var lastLoadError = 0
        private  set

    /**
     * Drops all signal listeners, the connectivity subscription and the repeater, but leaves
     * rewardedAd untouched.
     */
    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            Connectivity.getOnChange().remove(onConnectionChange)
        }
        autoRepeaterToLoad.setRunning(false)
    }

    /**
     * check throws IllegalStateException when ads cannot be requested, an ad object already exists
     * or a load is running. Failure handling must therefore clear rewardedAd and isLoading before
     * any reload.
     */
    fun load() {
        check(YoModel.ad.canRequestAds)
        check(rewardedAd == null) { "Already loaded" }
        check(!isLoading) { "Attempt to load while loading" }
        // A direct load ends any pending connectivity wait and stops the repeater.
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            Connectivity.getOnChange().remove(onConnectionChange)
        }
        autoRepeaterToLoad.setRunning(false)
        isLoading = true
        val provider = currentAdProvider
        val ad = provider.createRequestBuilder()
        val newAd = provider.createRewardedAd(id)
        // rewardedAd is set before the request completes, so isLoaded asks the ad itself rather
        // than testing for null.
        rewardedAd = newAd

        val model = YoModel
        val setLocation: Boolean = model.remoteConfig.getBoolean("ad_set_location")

        // make request with location, if data is present
        run {
            val lm = model.locationManager
            val info1= LocationStore.findInfo(lm.resolveId(lm.getSelectedId())) ?: return@run
            val location = info1.getCoordinates()
            if (setLocation) {
                val adLocation = AdLocation()
                adLocation.setLatitude(location.getLatitude().toDouble())
                adLocation.setLongitude(location.getLongitude().toDouble())
                adLocation.setAccuracy(1000f)
                ad.setLocation(adLocation)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) ad.setNonPersonalized()
        lastLoadError = 0
        newAd.load(ad.build(), adLoadCallback)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }


    private fun autoRepeatLoad() {
        p("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=${autoRepeaterToLoad.getCounter()}")
        if (!YoModel.ad.canRequestAds) return
        load()
    }

    /**
     * repeats loading after an internal or network error while the device is online
     */
    private val autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }

    private val adLoadCallback= object: RewardedLoadCallback {
        override fun onRewardedAdFailedToLoad(i: Int) {
            log("onRewardedVideoAdFailedToLoad: code=$i")
            lastLoadError = i;
            isLoading = false
            rewardedAd = null
            onAdLoadError.dispatch(null)
            val connectivity = Connectivity
            // When offline, the owner subscribes to connectivity changes and waits. When online,
            // codes 0 and 2 (internal and network errors, as logged below) start the repeater, and
            // other codes such as 3 only rotate providers.
            if (!connectivity.isConnected()) {
                this@RewardedVideoOwner.isWaitingForConnectionToLoad = true
                connectivity.getOnChange().add(onConnectionChange)
            } else if (i == 0 || (i == 2 && YoModel.ad.canRequestAds)) {
                autoRepeaterToLoad.setRunning(true)
            }
            if (i == 0) {
                log("Internal error")
            }
            if (i == 2) {
                log("Network error")
            }
            if (i == 3) {
                log("No fill")
            }
            // Example with providers A, B, C and start index 0: a failure on A loads B, a failure
            // on B loads C, and a failure on C wraps to 0, which equals the start and stops the
            // immediate reloads.
            currentAdProviderIndex++
            if (currentAdProviderIndex > adProviderQueue.size - 1) {
                // reset provider to first one
                currentAdProviderIndex = 0
            }
            if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                load()
            }
        }

        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            this@RewardedVideoOwner.isLoading = false
            // The succeeding provider is stored in AppPreferences and becomes the start of the
            // next rotation.
            AppPreferences.setLastGoodRewardedProviderId(currentAdProvider.id)
            startAdProviderIndex = currentAdProviderIndex
            onAdLoaded.dispatch(null)
        }
    }

    /**
     * Ignores changes while still offline. Once connected, it unsubscribes itself before loading,
     * so each subscription yields at most one load.
     */
    val onConnectionChange = object : EventSignal2 {
        override fun onEvent() {
            val connectivity = Connectivity
            if (!connectivity.isConnected()) {
                return
            }
            connectivity.getOnChange().remove(this)
            if (YoModel.ad.canRequestAds) {
                load()
            }
        }
    }

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }
}
