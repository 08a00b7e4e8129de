package platform

import oc.AppHost
import rs.core.event.EventQueue

object ScreenState {
    /** Fires when the screen turns on, as the host's screen receiver sees it. */
    val screenOnEvent: EventQueue
        get() = AppHost.onScreenOnEvent
}
