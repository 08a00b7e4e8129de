package d8

/** Where locale data comes from, and the data of each locale loaded so far. */
object LocaleRegistry {
    private var resourceProvider: LocaleLoader.ResourceProvider? = null
    private val tables = HashMap<String, Map<String, String>>()

    @JvmStatic
    fun setResourceProvider(provider: LocaleLoader.ResourceProvider) {
        resourceProvider = provider
    }

    /** The raw resource with the data of the locale; null while no provider is set. */
    @JvmStatic
    fun findResId(locale: String): Int? {
        val provider = resourceProvider ?: return null
        return provider.getResId(locale) ?: provider.getDefaultResId()
    }

    @JvmStatic
    @Synchronized
    fun put(locale: String, table: Map<String, String>) {
        tables[locale] = table
    }

    @JvmStatic
    @Synchronized
    fun get(locale: String): Map<String, String>? = tables[locale]
}
