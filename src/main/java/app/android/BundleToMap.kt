/*
 * Turns a Bundle into a mutable map in the order keySet gives, recursing into nested bundles;
 * convert and fromBundle are plain aliases of toMap.
 */
package app.android

import android.os.Bundle

/** A bundle's values as a map; nested bundles become nested maps. */
object BundleToMap {
    @JvmStatic
    fun toMap(bundle: Bundle?): MutableMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        // A null bundle gives an empty map, never null.
        if (bundle == null) return map
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            map[key] = if (value is Bundle) toMap(value) else value
        }
        return map
    }

    @JvmStatic
    fun getString(bundle: Bundle, key: String): String = bundle.getString(key) ?: ""

    @JvmStatic
    fun convert(bundle: Bundle?): MutableMap<String, Any?> = toMap(bundle)

    @JvmStatic
    fun fromBundle(bundle: Bundle?): MutableMap<String, Any?> = toMap(bundle)
}
