/*
 * Keeps screen arguments in an insertion-ordered map; getters cast the stored value and fall back
 * to the default when it is null or absent.
 */
package parcel

/** Screen arguments as a map of plain values, read with defaults. */
class ParcelableMap(map: Map<String, Any?> = emptyMap()) {
    /**
     * Copied, so later puts leave the caller's map untouched.
     */
    val map: MutableMap<String, Any?> = LinkedHashMap(map)

    /**
     * A value of another type throws ClassCastException.
     */
    fun getString(key: String): String? = map[key] as String?

    fun getString(key: String, defaultValue: String): String = map[key] as String? ?: defaultValue

    fun optString(key: String, defaultValue: String): String = getString(key, defaultValue)

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): Map<String, Any?>? = map[key] as Map<String, Any?>?

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = map[key] as Boolean? ?: defaultValue

    fun optBoolean(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    /**
     * Returns the live map, not a copy.
     */
    fun toMap(): Map<String, Any?> = map
}
