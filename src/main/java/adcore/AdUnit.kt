package adcore

/** An ad unit of a network, by its id in that network. */
interface AdUnit {
    fun getAdUnitId(): String
}
