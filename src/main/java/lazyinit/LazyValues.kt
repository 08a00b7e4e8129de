/*
 * Makes a LazyValue from a function that Kotlin's lazy runs once, on the first read.
 */
package lazyinit

object LazyValues {
    @JvmStatic
    fun <T> create(init: () -> T): LazyValue<T> = object : LazyValue<T> {
        private val lazyValue by lazy(init)

        override fun getValue(): T = lazyValue
    }
}
