package rs.core.event

/**
 * A dispatched value with a type name and a target. [doDispatchComplete] runs after every
 * listener of the dispatching signal has been called.
 */
open class Event(val type: String? = null) {
    open var target: Any? = null
    var consumed = false
    protected var myIsDispatched = false

    internal fun onDispatched() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {
    }

    companion object {
        private var nextId = 0
        const val empty = ""

        @JvmStatic
        fun change(): String = "change"

        @JvmStatic
        @Synchronized
        fun generateId(): String = "event" + (++nextId)
    }
}
