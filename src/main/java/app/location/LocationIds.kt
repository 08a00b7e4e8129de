package app.location

/**
 * Forms of a location id. A location id is "gn:" and the geonames number; older data and some
 * server answers carry the bare number. Abstract ids such as "#home" stay as they are.
 */
object LocationIds {
    private const val PREFIX = "gn:"

    @JvmStatic
    @JvmName("normalizeOrNull")
    fun normalize(id: String?): String? = if (id == null) null else normalize(id)

    @JvmStatic
    fun normalize(id: String): String {
        if (id.startsWith(PREFIX) || id.startsWith("#") || id == "") {
            return id
        }
        return PREFIX + id
    }

    @JvmStatic
    fun normalizeId(id: String?): String? = normalize(id)

    @JvmStatic
    fun fixId(id: String): String = normalize(id)

    @JvmStatic
    fun cityIdOf(cityId: String?): String = normalize(checkNotNull(cityId) { "cityId is null" })

    @JvmStatic
    fun toAbstractId(id: String?): String? = normalize(id)

    /** The id without its "gn:" prefix. */
    @JvmStatic
    fun shortId(id: String): String = if (id.startsWith(PREFIX)) id.substring(PREFIX.length) else id
}
