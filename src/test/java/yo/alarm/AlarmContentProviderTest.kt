/*
 * Stores an alarm and its instances through the application's content resolver and reads them
 * back, selecting with plain SQL-style strings on alarm_id and alarm_state.
 */
package yo.alarm

import alarmclock.AlarmInstance
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.alarm.lib.Alarm

@RunWith(RobolectricTestRunner::class)
class AlarmContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Test
    fun alarmsAndInstancesGoThroughTheProviderAndAreSelectedByAlarmAndState() {
        val alarm = Alarm()
        alarm.hour = 6
        alarm.minutes = 45
        alarm.enabled = true
        Alarm.addAlarm(resolver, alarm)
        // The update must overwrite the stored row, so the single stored alarm reads back
        // disabled.
        alarm.enabled = false
        Alarm.updateAlarm(resolver, alarm)
        val stored = Alarm.getAlarms(resolver, null, null).single()
        assertEquals(6, stored.hour)
        assertFalse(stored.enabled)

        val first = AlarmInstance.addInstance(resolver, alarm.createInstanceAfter(0L))
        // A second instance belongs to another alarm id and is then dismissed. Each selection
        // below therefore has to exclude it for its own reason: the first by alarm id and the
        // second by state.
        val other = AlarmInstance.addInstance(resolver, Alarm(alarm.id + 1).createInstanceAfter(0L))
        other.alarmState = AlarmInstance.DISMISSED_STATE
        AlarmInstance.updateInstance(resolver, other)
        assertEquals(listOf(first.id), AlarmInstance.getInstances(resolver, "alarm_id=" + alarm.id).map { it.id })
        // The first instance's state is below DISMISSED_STATE, while the other's equals it.
        assertEquals(listOf(first.id), AlarmInstance.getInstances(resolver, "alarm_state<" + AlarmInstance.DISMISSED_STATE).map { it.id })
        assertEquals(45, AlarmInstance.getInstance(resolver, first.id)!!.minutes)

        AlarmInstance.deleteInstance(resolver, first.id)
        // After deletion, the lookup by id returns null.
        assertNull(AlarmInstance.getInstance(resolver, first.id))
    }
}
