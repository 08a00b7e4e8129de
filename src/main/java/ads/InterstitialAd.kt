package ads

import adcore.AdListener2
import adcore.AdRequest2

/** A full-screen ad of one ad unit; its events go to the listener set at the time they fire. */
interface InterstitialAd {
    fun setListener(adListener: AdListener2?)

    fun load(request: AdRequest2)

    fun isLoaded(): Boolean

    fun isLoading(): Boolean
}
