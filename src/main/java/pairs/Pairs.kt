/*
 * Builds a Kotlin Pair of two values, static for Java callers.
 */
package pairs

object Pairs {
    @JvmStatic
    fun <A, B> of(first: A, second: B): Pair<A, B> = Pair(first, second)
}
