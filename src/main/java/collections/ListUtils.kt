/*
 * Turns an array into a list backed by that same array.
 */
package collections

object ListUtils {
    @JvmStatic
    fun <T> listOf(values: Array<T>): List<T> = values.asList()
}
