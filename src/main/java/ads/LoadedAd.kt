package ads

/** An ad that has loaded and holds the network's resources until it is destroyed. */
interface LoadedAd {
    fun destroy()
}
