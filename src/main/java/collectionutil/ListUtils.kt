package collectionutil

object ListUtils {
    /** Tests one item at a time: the item under test is in item when matches runs. */
    abstract class Matcher {
        @JvmField
        var item: Any? = null

        protected open fun matches(): Boolean = matchesSku()

        /** The test of matchers over store products. */
        protected open fun matchesSku(): Boolean = false

        fun test(value: Any?): Boolean {
            item = value
            return matches()
        }
    }

    /** Index of the first matching item, or -1. */
    @JvmStatic
    fun indexOf(list: List<*>?, matcher: Matcher): Int = list?.indexOfFirst { matcher.test(it) } ?: -1

    /** The first matching item, or null. */
    @JvmStatic
    fun findFirst(list: List<*>?, matcher: Matcher): Any? = list?.firstOrNull { matcher.test(it) }
}
