/*
 * Page with a boolean EventValue, initially false, that re-dispatches each observed value as an
 * event of the toggle.
 */
package app.model

import rs.core.event.EventValue

class Toggle(id: String, title: String) : Page(id, title) {

    val flag = EventValue(false)

    init {
        flag.observe { notifyChanged(this, it) }
    }

    private fun notifyChanged(toggle: Toggle, b: Boolean) {
        toggle.events.dispatch(toggle)
    }

}
