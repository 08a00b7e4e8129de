package adcore

/**
 * A banner size of one network: the network's own size object, and its width and height in pixels.
 */
open class AdSize2(private val native: Any) {
    var width = 0
    var height = 0

    fun getNative(): Any = native

    fun getSize(): Any = native
}
