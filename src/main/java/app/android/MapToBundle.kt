/*
 * Builds a Bundle from a map: toBundle and convert start a fresh bundle and call fill, which picks
 * a typed put for each value and recurses into nested maps.
 */
package app.android

import android.os.Bundle
import java.io.Serializable

/** The reverse of [BundleToMap]: nested maps become nested bundles. */
object MapToBundle {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle = Bundle().also { fill(map, it) }

    @JvmStatic
    fun convert(map: Map<String, Any?>?): Bundle = toBundle(map ?: emptyMap())

    @JvmStatic
    fun fill(map: Map<String, Any?>, bundle: Bundle) {
        // Values go in map order; an unsupported type throws, leaving the keys before it already
        // in the bundle.
        for ((key, value) in map) {
            @Suppress("UNCHECKED_CAST")
            when (value) {
                // A null value becomes a null string, so the key still exists.
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Map<*, *> -> bundle.putBundle(key, toBundle(value as Map<String, Any?>))
                is Bundle -> bundle.putBundle(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException("$key: ${value.javaClass.name} does not go into a bundle")
            }
        }
    }
}
