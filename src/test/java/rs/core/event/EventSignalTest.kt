/*
 * Defines how EventSignal dispatches. Listeners run in the order they were added, a removal during
 * a dispatch takes effect at once, and a listener added during a dispatch waits for the next one.
 * It also covers once-listeners and function listeners, and checks that a disposed signal stays
 * silent. The Event test checks that an event's completion hook runs only after every listener has
 * seen the event.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventSignalTest {
    @Test
    fun dispatchesInOrderAndHandlesRemovalDuringDispatch() {
        val signal = EventSignal<String>()
        val calls = ArrayList<String>()
        // lateinit lets first refer to second, which is created after it.
        lateinit var second: EventListener<String>
        val first = EventListener<String> { calls.add("first:$it"); signal.remove(second) }
        second = EventListener { calls.add("second:$it") }
        // Adds a new listener while a dispatch is in progress.
        val third = EventListener<String> { calls.add("third:$it"); signal.add(EventListener<String> { calls.add("late:$it") }) }
        signal.add(first)
        signal.add(second)
        signal.add(third)

        signal.dispatch("a")
        // second was removed by first before its turn; the listener added during dispatch waits
        // for the next one
        assertEquals(listOf("first:a", "third:a"), calls)

        calls.clear()
        signal.remove(third)
        // After third is removed, "b" reaches first and the listener that third added during the
        // dispatch of "a".
        signal.dispatch("b")
        assertEquals(listOf("first:b", "late:b"), calls)
    }

    @Test
    fun onceListenerRunsOnceAndFunctionListenersAreRemovedByIdentity() {
        val signal = EventSignal()
        var once = 0
        var callback = 0
        val fn: (Any?) -> Unit = { callback++ }
        signal.addOnce(EventListener<Any?> { once++ })
        // The lambda is registered directly, so a later remove must be given this same instance,
        // since function listeners are matched by identity.
        signal.add(fn)
        signal.dispatch(null)
        signal.dispatch(null)
        assertEquals(1, once)
        assertEquals(2, callback)
        signal.remove(fn)
        // The once-listener dropped out after the first dispatch and fn has been removed, so no
        // listeners remain.
        assertFalse(signal.hasListeners())
    }

    @Test
    fun eventCompletesAfterAllListenersAndDisposedSignalIsSilent() {
        val order = ArrayList<String>()
        val event = object : Event("test") {
            override fun doDispatchComplete() {
                order.add("complete")
            }
        }
        val signal = EventSignal<Event>()
        signal.add { order.add("listener") }
        signal.dispatch(event)
        assertEquals(listOf("listener", "complete"), order)

        signal.dispose()
        // After dispose, a dispatch adds nothing, so order keeps its two entries.
        signal.dispatch(event)
        assertEquals(2, order.size)
        assertTrue(signal.isDisposed)
    }
}
