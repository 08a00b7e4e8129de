package lazyinit

/** A value made on the first getValue call and kept. */
interface LazyValue<T> {
    fun getValue(): T
}
