package screen

import geometry.ContextHolder
import oc.AppHost
import rs.core.event.EventQueue
import z7.DeviceUtils

/**
 * Whether the screen is on, as the host's screen receiver reports it.
 */
object ScreenState {
    val onScreenOn: EventQueue
        get() = AppHost.onScreenOnEvent

    val onScreenOff: EventQueue
        get() = AppHost.onScreenOffEvent

    fun isInteractive(): Boolean = DeviceUtils.isScreenOn(ContextHolder.context)
}
