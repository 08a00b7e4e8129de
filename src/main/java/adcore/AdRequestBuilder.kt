package adcore

import targeting.AdLocation

/** Builds the ad request of one network. Steps a network has no use for do nothing. */
interface AdRequestBuilder {
    fun prepare() {}

    fun setLocation(location: AdLocation)

    fun setNonPersonalized() {}

    fun disablePersonalization() = setNonPersonalized()

    fun build(): AdRequest2
}
