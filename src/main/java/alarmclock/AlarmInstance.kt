/*
 * Holds one alarm occurrence and maps it to and from a row of the alarm content provider.
 * toContentValues writes each field under its column name, and fromCursor reads the same names
 * back, so the two must change together. The companion reads rows by URI, one by id or many by
 * selection, and it inserts, updates and deletes them. Inserting takes the new id from the
 * returned URI. timeMillis converts the date fields to and from epoch millis through Calendar in
 * the default time zone.
 */
package alarmclock

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import yo.alarm.AlarmContentProvider
import java.util.Calendar

/**
 * One ring of an alarm: the day and time it rings, how (ringtone, vibration) and its state
 * ([SCHEDULED_STATE], [SNOOZE_STATE], [FIRED_STATE]). Instances are rows of the alarm provider.
 */
class AlarmInstance(@JvmField var id: Long = -1L) {
    var year = 0
    /**
     * Calendar's 0-based month, 0 for January; toString adds one.
     */
    var month = 0
    var day = 0
    var hour = 0
    var minutes = 0
    var label: String? = null
    var vibrate = false
    var ringtone: Uri? = null
    var alarmId = -1L
    /**
     * One of the state constants below; new instances start scheduled.
     */
    var alarmState = SCHEDULED_STATE

    /** When it rings, in the device's time zone. */
    var timeMillis: Long
        get() {
            val calendar = Calendar.getInstance()
            // clear() drops the current time, so milliseconds end at 0: hour 7, minutes 30 gives
            // exactly 07:30:00.000 local time.
            calendar.clear()
            // Calendar is lenient by default, so out-of-range fields roll over: hour 7, minutes 75
            // gives 08:15.
            calendar.set(year, month, day, hour, minutes, 0)
            return calendar.timeInMillis
        }
        set(value) {
            val calendar = Calendar.getInstance()
            // The value's seconds and milliseconds are dropped, so reading timeMillis back gives
            // the start of that minute.
            calendar.timeInMillis = value
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minutes = calendar.get(Calendar.MINUTE)
        }

    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("year", year)
        values.put("month", month)
        values.put("day", day)
        values.put("hour", hour)
        values.put("minutes", minutes)
        values.put("label", label)
        // Stored as 1 or 0; fromCursor reads any non-zero value as true.
        values.put("vibrate", if (vibrate) 1 else 0)
        values.put("ringtone", ringtone?.toString())
        values.put("alarm_id", alarmId)
        values.put("alarm_state", alarmState)
        return values
    }

    override fun toString(): String = "AlarmInstance(id=$id, alarmId=$alarmId, state=$alarmState, $year-${month + 1}-$day $hour:$minutes)"

    companion object {
        const val SCHEDULED_STATE = 0
        const val SNOOZE_STATE = 4
        const val FIRED_STATE = 5
        const val DISMISSED_STATE = 7

        private fun fromCursor(cursor: Cursor): AlarmInstance {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead
            // of reading at index -1.
            val instance = AlarmInstance(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
            instance.year = cursor.getInt(cursor.getColumnIndexOrThrow("year"))
            instance.month = cursor.getInt(cursor.getColumnIndexOrThrow("month"))
            instance.day = cursor.getInt(cursor.getColumnIndexOrThrow("day"))
            instance.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"))
            instance.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"))
            instance.label = cursor.getString(cursor.getColumnIndexOrThrow("label"))
            instance.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0
            instance.ringtone = cursor.getString(cursor.getColumnIndexOrThrow("ringtone"))?.let { Uri.parse(it) }
            instance.alarmId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_id"))
            instance.alarmState = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_state"))
            return instance
        }

        @JvmStatic
        fun getInstance(contentResolver: ContentResolver, instanceId: Long): AlarmInstance? {
            contentResolver.query(ContentUris.withAppendedId(AlarmContentProvider.instancesUri(), instanceId), null, null, null, null)?.use {
                // No row for the id gives null here; a null cursor falls through to the null
                // below.
                return if (it.moveToFirst()) fromCursor(it) else null
            }
            return null
        }

        /** The instances that match [selection], e.g. "alarm_id=5" or "alarm_state<7". */
        fun getInstances(contentResolver: ContentResolver, selection: String?): List<AlarmInstance> {
            val result = ArrayList<AlarmInstance>()
            // A null selection reads every row; a null cursor leaves the list empty.
            contentResolver.query(AlarmContentProvider.instancesUri(), null, selection, null, null)?.use {
                while (it.moveToNext()) result.add(fromCursor(it))
            }
            return result
        }

        fun addInstance(contentResolver: ContentResolver, instance: AlarmInstance): AlarmInstance {
            // checkNotNull throws IllegalStateException when the provider returns no URI.
            // Otherwise the id parsed from the URI's last segment is set on this same instance,
            // which is returned.
            val uri = checkNotNull(contentResolver.insert(AlarmContentProvider.instancesUri(), instance.toContentValues()))
            instance.id = ContentUris.parseId(uri)
            return instance
        }

        fun updateInstance(contentResolver: ContentResolver, instance: AlarmInstance) {
            // Writes every field to the row of instance.id, so that id must come from fromCursor
            // or addInstance.
            contentResolver.update(ContentUris.withAppendedId(AlarmContentProvider.instancesUri(), instance.id), instance.toContentValues(), null, null)
        }

        fun deleteInstance(contentResolver: ContentResolver, instanceId: Long) {
            contentResolver.delete(ContentUris.withAppendedId(AlarmContentProvider.instancesUri(), instanceId), null, null)
        }
    }
}
