/*
 * update() only calls onUpdate, a no-op hook that subclasses may override.
 */
package app.model

import rs.core.event.EventSignal

abstract class Node(val id: String) {

    val events = EventSignal()

    var enabled = true

    protected open fun onUpdate() {
        // empty
    }

    fun update() {
        onUpdate()
    }
}
