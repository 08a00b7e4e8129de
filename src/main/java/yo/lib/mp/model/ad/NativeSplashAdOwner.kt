/*
 * Keeps one native splash ad and drives its loading across an ordered list of ad providers. load
 * starts a NativeSplashAdLoadTask, which stores the ad here. When the task fails, the owner moves
 * to the next provider and retries until it comes back round to the start index, then reports
 * through onLoadFinish. A provider that succeeds is remembered in AppPreferences and becomes the
 * start point for later loads.
 */
package yo.lib.mp.model.ad

import geometry.AndroidBannerConfig
import app.reporting.Crashlytics as ErrorReporter
import ads.AdProvider
import adrequest.AdError as LoadResult
import ads.LoadedAd
import rs.core.event.EventSignal
import rs.lib.mp.ad.AdLoadError
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

class NativeSplashAdOwner(
        val context: AndroidBannerConfig,
        val id: String) {

    var isDisposing: Boolean = false
    var ad: LoadedAd? = null
    var wasShown: Boolean = false

    val isLoaded: Boolean
        get() = ad != null

    val isLoading: Boolean
        get() = loadTask != null

    var currentAdProviderIndex: Int = 0
    var startAdProviderIndex: Int = 0
    var adProvider: AdProvider? = null

    val currentAdProvider: AdProvider
        get() {
            return adProviderQueue[currentAdProviderIndex]
        }

    /**
     * Built on first access, usually through currentAdProvider in the task's doStart. A changed
     * provider list clears the remembered good provider, and a remembered provider found in the
     * list sets both indexes to it.
     */
    private val adProviderQueue by lazy {
        val queue = YoModel.ad.composeAdProviderQueue()
        val queueRepr = queue.joinToString(",") { it.id }

        // check if we use the same providers
        if (AppPreferences.lastNativeProviders != queueRepr) {
            AppPreferences.setLastNativeProviders(queueRepr)
            AppPreferences.setLastGoodNativeProviderId(null)
        }

        // search last "good" content provider
        val lastGoodProviderId = AppPreferences.lastGoodNativeProviderId
        val index = queue.indexOfLast { it.id == lastGoodProviderId }

        if (index != -1) {
            currentAdProviderIndex = index
            startAdProviderIndex = index
        }

        queue
    }

    private var loadTask: NativeSplashAdLoadTask? = null
    val onLoadFinish = EventSignal<LoadResult>()

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            ErrorReporter.report(IllegalStateException("canRequestAds is false"))
            return
        }
        // Only one task may run at a time, which is why onAdClosed checks isLoading first.
        if (loadTask != null) throw IllegalStateException("loadTask is not null")
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.add {
            loadTask = null
            val error  = task.error as AdLoadError?
            val loadResult = LoadResult()
            if (error != null) {
                loadResult.errorCode = error.getCode()
                // Rotation example with three providers and start index 1: failures move the index
                // to 2 and retry, then wrap to 0 and retry, then reach 1 again, which stops
                // retrying and dispatches the last error code.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    // reset provider to first one
                    currentAdProviderIndex = 0
                }
                if (currentAdProviderIndex != startAdProviderIndex) {
                    if (YoModel.ad.canRequestAds) {
                        load()
                    }
                    return@add
                }
            }
            // On success the provider becomes the new start, and the dispatched result keeps its
            // default error code.
            if (task.isSuccess) {
                AppPreferences.setLastGoodNativeProviderId(this.currentAdProvider.id)
                startAdProviderIndex = currentAdProviderIndex
            }
            onLoadFinish.dispatch(loadResult)
        }
        loadTask = task
        task.start()
    }

    fun onAdClosed() {
        if (YoModel.ad.canRequestAds && !isLoading) {
            load()
        }
    }


    fun onAdClicked() {

    }

    fun dispose() {
        isDisposing = true
        ad?.destroy()
        ad = null
    }
}
