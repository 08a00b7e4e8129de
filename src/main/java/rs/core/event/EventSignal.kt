package rs.core.event

import kotlin.jvm.internal.FunctionAdapter
import kotlin.reflect.KFunction0

/**
 * Dispatches a value to its listeners, in the order they were added. Listeners may be added or
 * removed during a dispatch: the dispatch runs over a snapshot, and a listener removed before its
 * turn is skipped. Once-listeners are removed before they are called. After the listeners, an
 * [Event] value is marked dispatched and its completion hook runs.
 */
open class EventSignal<T> {
    private class Entry(val listener: Any, val once: Boolean) {
        var removed = false
    }

    private var entries = ArrayList<Entry>()
    var isDisposed = false
        private set

    // Each adder takes a listener of this signal's type (lambdas are typed by it) and, in its
    // generic form, a listener of any type: callers decide what the dispatched values are.

    fun add(listener: EventListener<out T>) = addEntry(listener, false)

    @JvmName("addAny")
    fun <L> add(listener: EventListener<in L>) = addEntry(listener, false)

    @JvmName("addFunction")
    fun <E> add(listener: (E) -> Unit) = addEntry(listener, false)

    fun addListener(listener: EventListener<out T>) = addEntry(listener, false)

    /** [listener] gets each dispatched value. */
    fun onChange(listener: (T) -> Unit) = addEntry(listener, false)

    @JvmName("addListenerAny")
    fun <L> addListener(listener: EventListener<in L>) = addEntry(listener, false)

    fun subscribe(listener: EventListener<out T>) = addEntry(listener, false)

    @JvmName("subscribeAny")
    fun <L> subscribe(listener: EventListener<in L>) = addEntry(listener, false)

    fun listen(listener: EventListener<out T>) = addEntry(listener, false)

    @JvmName("listenAny")
    fun <L> listen(listener: EventListener<in L>) = addEntry(listener, false)

    fun addOnce(listener: EventListener<out T>) = addEntry(listener, true)

    @JvmName("addOnceAny")
    fun <L> addOnce(listener: EventListener<in L>) = addEntry(listener, true)

    fun addSingleListener(listener: EventListener<out T>) = addEntry(listener, true)

    fun subscribeOnce(listener: EventListener<out T>) = addEntry(listener, true)

    /** Adds a reference to a function of no arguments. */
    @JvmName("addReference")
    fun add(listener: KFunction0<Unit>) = addEntry(listener, false)

    /** Adds a function of no arguments held in a value (a lambda is typed by the other adders). */
    @JvmName("addFunction0")
    fun add(listener: Function<Unit>) = addEntry(listener, false)

    /** Adds a listener, or a function of the value or of no arguments. */
    fun addCallback(callback: Any) = addEntry(callback, false)

    fun remove(listener: Any?) {
        if (listener == null) return
        val i = entries.indexOfFirst { matches(it.listener, listener) }
        if (i == -1) return
        // A copy keeps a running dispatch on its own snapshot.
        val copy = ArrayList(entries)
        copy.removeAt(i).removed = true
        entries = copy
    }

    fun <E> removeListener(listener: EventListener<in E>) = remove(listener)

    fun unsubscribe(listener: Any?) = remove(listener)

    fun unlisten(listener: Any?) = remove(listener)

    fun removeCallback(callback: Any?) = remove(callback)

    fun removeAll() {
        for (e in entries) e.removed = true
        entries = ArrayList()
    }

    fun hasListeners(): Boolean = entries.isNotEmpty()

    /** Calling the signal dispatches the value. */
    operator fun invoke(value: T?) = dispatch(value)

    @JvmName("addListenerFunction")
    fun addListener(listener: KFunction0<Unit>) = addEntry(listener, false)

    @JvmName("removeListenerFunction")
    fun removeListener(listener: KFunction0<Unit>) = remove(listener)

    fun hasListener(listener: Any): Boolean = entries.any { matches(it.listener, listener) }

    fun has(listener: Any): Boolean = hasListener(listener)

    @Suppress("UNCHECKED_CAST")
    open fun dispatch(value: T?) {
        if (isDisposed) return
        val snapshot = entries
        for (e in snapshot) {
            if (e.removed) continue
            if (e.once) remove(e.listener)
            when (val l = e.listener) {
                is EventListener<*> -> (l as EventListener<Any?>).onEvent(value)
                is Function0<*> -> (l as () -> Unit).invoke()
                else -> (l as (Any?) -> Unit).invoke(value)
            }
        }
        if (value is Event) value.onDispatched()
    }

    fun fire(value: T?) = dispatch(value)

    open fun dispose() {
        removeAll()
        isDisposed = true
    }

    /**
     * A function passed where a listener is expected arrives wrapped; the wrapper still matches
     * the function, so it can be removed with the same function.
     */
    private fun matches(stored: Any, listener: Any): Boolean = unwrap(stored) == unwrap(listener)

    private fun unwrap(listener: Any): Any = (listener as? FunctionAdapter)?.functionDelegate ?: listener

    private fun addEntry(listener: Any, once: Boolean) {
        if (isDisposed) return
        val copy = ArrayList(entries)
        copy.add(Entry(listener, once))
        entries = copy
    }

    /** Runs the listener at the next dispatch only. */
    fun once(listener: (T) -> Unit) = addEntry(listener, true)

    fun observe(observer: (T) -> Unit) = addEntry(observer, false)

    fun observeOnce(observer: (T) -> Unit) = addEntry(observer, true)

    /** Runs the listener at the next dispatch only. */
    fun once(listener: EventListener<out T>) = addEntry(listener, true)

    /** Like [once], but the listener runs ahead of those already added. */
    fun onceBefore(listener: (T) -> Unit) {
        if (isDisposed) return
        val copy = ArrayList(entries)
        copy.add(0, Entry(listener, true))
        entries = copy
    }

    operator fun plusAssign(listener: EventListener<out T>) {
        add(listener)
    }

    fun clear() = removeAll()
}
/** A signal whose value type is left open: any listener may be added. */
fun EventSignal(): EventSignal<Any?> = EventSignal<Any?>()
