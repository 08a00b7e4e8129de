package cc

/**
 * Stand-in for the ad service: this build has none, so no ads are ever available (and no
 * ad-free reward is offered for them).
 */
object Ads {
    fun isAvailable(): Boolean = false
}
