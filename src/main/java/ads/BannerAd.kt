package ads

import adcore.AdListener2
import adcore.AdRequest2
import adcore.AdSize2

/**
 * A banner of one network. [defaultUnitId] is the network id that AdMob unit ids are mapped to.
 * Networks name some steps differently; the callers' names pass to theirs.
 */
abstract class BannerAd(val defaultUnitId: String) {
    /** False while the banner is paused. */
    var isActive = true
    private var requestType = 0

    val mediationAdapter: String?
        get() = getMediationAdapterName() ?: getDescription()

    abstract fun setAdUnitId(value: String)

    abstract fun setAdSize(value: AdSize2?)

    abstract fun setAdListener(listener: AdListener2?)

    abstract fun setVisible(value: Boolean)

    abstract fun loadAd(request: AdRequest2)

    abstract fun destroy()

    fun setUnitId(unitId: String) = setAdUnitId(unitId)

    fun setSize(size: AdSize2?) = setAdSize(size)

    fun setRequestType(type: Int) {
        requestType = type
    }

    open fun setId(id: Int) {}

    open fun setViewId(id: Int) = setId(id)

    open fun getMediationAdapterName(): String? = null

    open fun getDescription(): String? = null

    open fun pause() = onPause()

    open fun resume() = onResume()

    open fun onPause() {}

    open fun onResume() {}
}
