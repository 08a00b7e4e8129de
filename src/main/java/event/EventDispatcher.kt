package event

import app.actor.SpineWalkActor
import timer.RsTimer

/**
 * The events that the actors of a scene tell each other by name ("rain", "dog_bark", ...). A
 * listener hears the events of the names it subscribed to, or every event when it subscribed to
 * none. A sticky or blocking event stays active, and is told to listeners that subscribe to its
 * name later, until it is removed; an event may also be scheduled to be dispatched later.
 */
class EventDispatcher {
    /**
     * [actor] is the actor script that sent the event; [data] a value that goes with it.
     */
    open class Event @JvmOverloads constructor(
        val type: String,
        val actor: SpineWalkActor? = null,
        val data: Int = 0,
        val sticky: Boolean = false,
        val isBlocking: Boolean = false,
    ) {
        val name: String get() = type
        val description: String get() = type
        val value: Int get() = data
        val index: Int get() = data
        val target: SpineWalkActor? get() = actor
        val sender: SpineWalkActor? get() = actor

        override fun toString() = "Event($type, ${actor?.actor?.name}, $data)"
    }

    fun interface EventListener<T> {
        fun onEvent(event: T)
    }

    private class Entry(val name: String?, val listener: EventListener<*>)

    private var entries = ArrayList<Entry>()
    private val active = LinkedHashMap<String, Event>()
    private val scheduled = ArrayList<Pair<Event, RsTimer>>()

    fun subscribe(name: String, listener: EventListener<*>) {
        val copy = ArrayList(entries)
        copy.add(Entry(name, listener))
        entries = copy
        active[name]?.let { deliver(listener, it) }
    }

    fun addListener(name: String, listener: EventListener<*>) = subscribe(name, listener)

    fun listen(name: String, listener: EventListener<*>) = subscribe(name, listener)

    /** The listener hears every event. */
    fun subscribe(listener: EventListener<*>) {
        val copy = ArrayList(entries)
        copy.add(Entry(null, listener))
        entries = copy
    }

    fun unsubscribe(name: String, listener: EventListener<*>) {
        entries = ArrayList(entries.filter { !(it.name == name && it.listener === listener) })
    }

    fun removeListener(name: String, listener: EventListener<*>) = unsubscribe(name, listener)

    /** Removes the listener from every name. */
    fun unsubscribe(listener: EventListener<*>) {
        entries = ArrayList(entries.filter { it.listener !== listener })
    }

    fun removeListener(listener: EventListener<*>) = unsubscribe(listener)

    fun removeAllListeners(listener: EventListener<*>) = unsubscribe(listener)

    fun unregister(listener: EventListener<*>) = unsubscribe(listener)

    fun dispatch(event: Event) {
        if (event.sticky || event.isBlocking) active[event.type] = event
        for (e in entries) {
            if (e.name == null || e.name == event.type) deliver(e.listener, event)
        }
    }

    fun post(event: Event) = dispatch(event)

    fun add(event: Event) = dispatch(event)

    /** Whether an event of that name is active, or scheduled. */
    fun isActive(name: String): Boolean = active.containsKey(name)

    fun hasState(name: String): Boolean = isActive(name)

    fun has(name: String): Boolean = isActive(name) || scheduled.any { it.first.type == name }

    fun removeSticky(name: String) {
        active.remove(name)
    }

    fun remove(name: String) = removeSticky(name)

    /** Ends the active event of that name and drops any scheduled one. */
    fun cancel(name: String) {
        active.remove(name)
        for (s in scheduled.filter { it.first.type == name }) {
            s.second.stop()
            scheduled.remove(s)
        }
    }

    /** Dispatches the event after delayMs. */
    fun schedule(event: Event, delayMs: Long) {
        val timer = RsTimer(delayMs, 1)
        val item = Pair(event, timer)
        scheduled.add(item)
        timer.onTick.add { _: RsTimer ->
            scheduled.remove(item)
            dispatch(event)
        }
        timer.start()
    }

    fun schedule(event: Event, delayMs: Int) = schedule(event, delayMs.toLong())

    /** Drops the scheduled events. */
    fun stop() {
        for (s in scheduled) s.second.stop()
        scheduled.clear()
    }

    /** Drops the listeners and the active events. */
    fun clear() {
        entries = ArrayList()
        active.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(listener: EventListener<*>, event: Event) {
        (listener as EventListener<Any?>).onEvent(event)
    }
}
