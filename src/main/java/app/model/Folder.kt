/*
 * Collects elements and re-dispatches any child event as the folder's own event, through one
 * shared listener.
 */
package app.model

import rs.core.event.EventListener

class Folder(id: String, val label: String?) : Node(id) {

    val items = mutableListOf<Element>()

    private val childListener = EventListener<Node> {
        events.dispatch(this)
    }

    fun addItem(item: Element) {
        item.events.addListener(childListener)
        items.add(item)
    }

    fun clearItems() {
        // Detach the listener first so cleared items stop signalling this folder.
        for (item in items) {
            item.events.removeListener(childListener)
        }
        items.clear()
    }
}
