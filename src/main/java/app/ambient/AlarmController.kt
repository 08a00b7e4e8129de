package app.ambient

import geometry.ContextHolder
import yo.alarm.lib.AlarmStateManager

/**
 * The host's alarm clock: once the host has loaded it schedules the rings of the alarms again, so
 * no alarm is lost across a restart.
 */
class AlarmController {
    init {
        AlarmStateManager.registerAllInstances(ContextHolder.context)
    }
}
