/*
 * Wraps Kotlin's mapOf as a static method; for duplicate keys, the later pair wins.
 */
package mapping

object MapUtils {
    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)
}
