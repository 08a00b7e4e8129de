package yo.alarm.lib

import alarmclock.AlarmInstance
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.util.Calendar
import yo.alarm.AlarmContentProvider

/**
 * An alarm of the alarm clock: its time of day, the week days it repeats on ([daysOfWeek], bit
 * n for Calendar day n + 1; none: it rings once), whether it is on, and how it rings.
 */
class Alarm(var id: Long = -1L) {
    var hour = 0
    var minutes = 0
    var daysOfWeek = 0
    var enabled = false
    var vibrate = true
    var label: String? = null
    var ringtone: Uri? = null
    var deleteAfterUse = false

    val isRepeating: Boolean
        get() = daysOfWeek != 0

    /** The first ring of this alarm after [afterMillis]. */
    fun createInstanceAfter(afterMillis: Long): AlarmInstance {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = afterMillis
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minutes)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (calendar.timeInMillis <= afterMillis) calendar.add(Calendar.DAY_OF_YEAR, 1)
        if (isRepeating) {
            while (daysOfWeek and (1 shl (calendar.get(Calendar.DAY_OF_WEEK) - 1)) == 0) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        val instance = AlarmInstance()
        instance.timeMillis = calendar.timeInMillis
        instance.label = label
        instance.vibrate = vibrate
        instance.ringtone = ringtone
        instance.alarmId = id
        return instance
    }

    private fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("hour", hour)
        values.put("minutes", minutes)
        values.put("daysofweek", daysOfWeek)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("vibrate", if (vibrate) 1 else 0)
        values.put("delete_after_use", if (deleteAfterUse) 1 else 0)
        values.put("label", label)
        values.put("ringtone", ringtone?.toString())
        return values
    }

    companion object {
        private fun fromCursor(cursor: Cursor): Alarm {
            val alarm = Alarm(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
            alarm.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"))
            alarm.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"))
            alarm.daysOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow("daysofweek"))
            alarm.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0
            alarm.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0
            alarm.deleteAfterUse = cursor.getInt(cursor.getColumnIndexOrThrow("delete_after_use")) != 0
            alarm.label = cursor.getString(cursor.getColumnIndexOrThrow("label"))
            alarm.ringtone = cursor.getString(cursor.getColumnIndexOrThrow("ringtone"))?.let { Uri.parse(it) }
            return alarm
        }

        @JvmStatic
        fun getAlarms(contentResolver: ContentResolver, selection: String?, selectionArgs: Array<String?>?): List<Alarm> {
            val result = ArrayList<Alarm>()
            contentResolver.query(AlarmContentProvider.alarmsUri(), null, selection, selectionArgs, null)?.use {
                while (it.moveToNext()) result.add(fromCursor(it))
            }
            return result
        }

        fun getAlarm(contentResolver: ContentResolver, alarmId: Long): Alarm? {
            contentResolver.query(ContentUris.withAppendedId(AlarmContentProvider.alarmsUri(), alarmId), null, null, null, null)?.use {
                return if (it.moveToFirst()) fromCursor(it) else null
            }
            return null
        }

        fun addAlarm(contentResolver: ContentResolver, alarm: Alarm): Alarm {
            val uri = checkNotNull(contentResolver.insert(AlarmContentProvider.alarmsUri(), alarm.toContentValues()))
            alarm.id = ContentUris.parseId(uri)
            return alarm
        }

        fun updateAlarm(contentResolver: ContentResolver, alarm: Alarm) {
            contentResolver.update(ContentUris.withAppendedId(AlarmContentProvider.alarmsUri(), alarm.id), alarm.toContentValues(), null, null)
        }

        fun deleteAlarm(contentResolver: ContentResolver, alarmId: Long) {
            contentResolver.delete(ContentUris.withAppendedId(AlarmContentProvider.alarmsUri(), alarmId), null, null)
        }
    }
}
