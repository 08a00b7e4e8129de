package ads

import android.view.ViewGroup
import ads2.NetworkAdapter

/**
 * The banners of a list screen: each container a banner row binds to gets its own AdMob banner,
 * loaded once and kept until the row is detached or the controller is stopped. Requests are
 * non-personalized unless [personalized].
 */
class AdController(private val personalized: Boolean) {
    private val network = AdMobNetworkAdapter()
    private val banners = HashMap<ViewGroup, NetworkAdapter>()
    var placement: String? = null
        private set
    var isTestMode = false
        private set
    var isDisposed = false
        private set

    fun setPlacement(value: String) {
        placement = value
    }

    fun setTestMode(value: Boolean) {
        isTestMode = value
    }

    /** Puts a banner into [container], loading one if it has none yet. */
    fun attach(container: ViewGroup) {
        if (isDisposed || banners.containsKey(container)) return
        val banner = network.createBanner(container.context)
        banner.setAdSize(network.getDefaultSize())
        banner.setAdUnitId(if (isTestMode) TEST_UNIT_ID else UNIT_ID)
        container.removeAllViews()
        container.addView(banner.createView())
        banners[container] = banner
        val builder = network.createRequestBuilder()
        if (!personalized) builder.setNonPersonalized()
        banner.loadAd(builder.build())
    }

    fun detach(container: ViewGroup) {
        val banner = banners.remove(container) ?: return
        container.removeView(banner.createView())
        banner.destroy()
    }

    /** Removes every banner; a later attach loads new ones. */
    fun stop() {
        for (container in banners.keys.toList()) detach(container)
    }

    fun dispose() {
        stop()
        isDisposed = true
    }

    companion object {
        private const val UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
        private const val TEST_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
    }
}
