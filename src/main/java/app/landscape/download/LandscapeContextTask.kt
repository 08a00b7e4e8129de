/*
 * Base controller that forwards landscape delta events to onLandscapeEvent while it is active.
 */
package app.landscape.download

import yo.lib.mp.gl.landscape.context.AppContext
import controller.Controller
import rs.core.event.DeltaEvent
import rs.core.event.EventListener

abstract class LandscapeContextTask(protected val landscapeContext: AppContext) : Controller() {
    /**
     * A single listener instance is kept so that removal matches the one that was added.
     */
    private val eventListener = EventListener<DeltaEvent> { onLandscapeEvent(it) }

    val landscapeSettings get() = landscapeContext.landscapeSettings

    // Listens to landscape events only while active
    override var isActive: Boolean
        get() = super.isActive
        protected set(value) {
            // The early return prevents adding the listener twice, or removing it when it was
            // never added.
            if (isActive == value) return
            super.isActive = value
            if (value) {
                landscapeContext.landscapeEvents.add(eventListener)
            } else {
                landscapeContext.landscapeEvents.remove(eventListener)
            }
        }


    protected abstract fun onLandscapeEvent(event: DeltaEvent)
}
