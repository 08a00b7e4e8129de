/*
 * Holds a string-keyed entry map and a nullable string EventValue whose observed values are
 * re-dispatched as events of the index.
 */
package app.model

import rs.core.event.EventValue

class Index(id: String, val title: String) : Element(id) {
    val entries = mutableMapOf<String, Any>()
    val changes = EventValue<String?>(null)

    init {
        changes.observe { notifyChanged(this, it) }
    }

    private fun notifyChanged(index: Index, s: String?) {
        index.events.dispatch(index)
    }

}
