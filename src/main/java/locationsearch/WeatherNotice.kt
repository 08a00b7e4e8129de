package locationsearch

/** A location entry that may stand for the home location; the home entry resolves to "#home". */
open class WeatherNotice {
    var isHome: Boolean = false

    open fun resolveLocationId(): String? = null

    override fun toString(): String = "isHome=$isHome"
}
