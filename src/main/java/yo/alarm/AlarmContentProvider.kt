package yo.alarm

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import app.ambient.AlarmCursorHelper
import rs.core.logDebug
import tb.ProviderSetup

/**
 * The alarm clock's content provider: "alarms" and "instances", each also by id. Reads and writes
 * go to the alarm store through AlarmCursorHelper; every write tells the content's observers.
 */
class AlarmContentProvider : ContentProvider() {
    private val matcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ProviderSetup.authority, "alarms", ALARMS)
            addURI(ProviderSetup.authority, "alarms/#", ALARM)
            addURI(ProviderSetup.authority, "instances", INSTANCES)
            addURI(ProviderSetup.authority, "instances/#", INSTANCE)
        }
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return when (matcher.match(uri)) {
            ALARMS -> AlarmCursorHelper.queryAlarms()
            ALARM -> AlarmCursorHelper.queryAlarm(ContentUris.parseId(uri))
            INSTANCES -> AlarmCursorHelper.queryAlarmInstances(selection)
            INSTANCE -> AlarmCursorHelper.queryAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = when (matcher.match(uri)) {
            ALARMS -> AlarmCursorHelper.insertAlarm(checkNotNull(values))
            INSTANCES -> AlarmCursorHelper.insertAlarmInstance(checkNotNull(values))
            else -> throw IllegalArgumentException("Can't insert into $uri")
        }
        notifyChange(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            ALARM -> AlarmCursorHelper.updateAlarm(ContentUris.parseId(uri), checkNotNull(values))
            INSTANCE -> AlarmCursorHelper.updateAlarmInstance(ContentUris.parseId(uri), checkNotNull(values))
            else -> throw IllegalArgumentException("Can't update $uri")
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            ALARM -> AlarmCursorHelper.deleteAlarm(ContentUris.parseId(uri))
            INSTANCE -> AlarmCursorHelper.deleteAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Can't delete $uri")
        }
        if (count > 0) notifyChange(uri)
        return count
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        ALARMS -> "vnd.android.cursor.dir/alarms"
        ALARM -> "vnd.android.cursor.item/alarms"
        INSTANCES -> "vnd.android.cursor.dir/instances"
        INSTANCE -> "vnd.android.cursor.item/instances"
        else -> null
    }

    private fun notifyChange(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    companion object {
        private const val ALARMS = 1
        private const val ALARM = 2
        private const val INSTANCES = 3
        private const val INSTANCE = 4

        @JvmField
        val ALARM_COLUMNS = arrayOf("_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use")

        @JvmField
        val ALARM_INSTANCE_COLUMNS = arrayOf("_id", "year", "month", "day", "hour", "minutes", "label", "vibrate", "ringtone", "alarm_id", "alarm_state")

        fun alarmsUri(): Uri = Uri.parse("content://" + ProviderSetup.authority + "/alarms")

        fun instancesUri(): Uri = Uri.parse("content://" + ProviderSetup.authority + "/instances")

        fun log(format: String, vararg args: Any?) {
            logDebug("AlarmContentProvider", String.format(format, *args))
        }
    }
}
