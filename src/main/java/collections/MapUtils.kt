/*
 * Hands out a new, empty mutable map backed by a HashMap.
 */
package collections

object MapUtils {
    @JvmStatic
    fun <K, V> createMap(): MutableMap<K, V> = HashMap()
}
