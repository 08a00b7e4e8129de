package app.location

/**
 * Keys of the location cache: a location id without its "gn:" prefix (normalizeId), and back
 * (denormalizeId).
 */
object IdUtils {
    @JvmStatic
    fun normalizeId(id: String): String = LocationIds.shortId(id)

    @JvmStatic
    fun denormalizeId(key: String): String = LocationIds.normalize(key)

    @JvmStatic
    fun denormalizeIdOrNull(key: String?): String? = LocationIds.normalize(key)

    @JvmStatic
    fun normalize(id: String?): String = LocationIds.cityIdOf(id)
}
