package adcore

/**
 * An ad request built for one network. The adapter of that network casts the wrapped request back
 * to its own type. Each implementation overrides one of the two accessors; the other reads it.
 */
interface AdRequest2 {
    fun getAdRequest(): Any = getRequest()

    fun getRequest(): Any = getAdRequest()
}
