/*
 * Wraps an integer EventValue, starting at zero, and re-dispatches each value it observes as an
 * event of the counter itself.
 */
package app.model

import rs.core.event.EventValue

class Counter(id: String) : Element(id) {

    val count = EventValue(0)

    init {
        count.observe { notifyChanged(this, it) }
    }

    private fun notifyChanged(counter: Counter, i: Int) {
        counter.events.dispatch(counter)
    }

}
