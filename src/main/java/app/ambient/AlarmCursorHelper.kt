/*
 * Maps alarm and alarm-instance records held by AlarmStore to and from ContentValues and
 * MatrixCursor rows for the alarm content provider. Inserts, updates and deletes write through
 * AlarmStore.dao inside runBlocking, which posts the work to the platform thread and waits for it
 * to finish. Queries read AlarmStore's tables directly on the caller's thread and copy each record
 * into a row whose column positions come from AlarmContentProvider's column arrays. Most query
 * failures are rethrown in debug builds and otherwise reported.
 */
package app.ambient

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ConditionVariable
import android.text.TextUtils
import app.reporting.Crashlytics as ErrorReporter
import geometry.DebugFlags
import geometry.Platform
import storage.AlarmStore
import yo.alarm.AlarmContentProvider

object AlarmCursorHelper {
    /**
     * Inserts a new alarm built from values and returns its id. The insert runs on the platform
     * thread through runBlocking, and check throws IllegalStateException if no positive id came
     * back.
     */
    @JvmStatic
    fun insertAlarm(values: ContentValues): Long {
        // Keeps -1 unless the block reaches the assignment. An exception in the block is rethrown
        // by runBlocking before the check is reached.
        var id: Long = -1
        runBlocking {
            id = insertAlarmInternal(values)
        }
        check(id > 0)
        return id
    }

    private fun insertAlarmInternal(values: ContentValues): Long {
        val alarm = AlarmStore.StoredAlarm()
        applyAlarmValues(alarm, values)
        // Replaces any _id that applyAlarmValues copied from values, so an inserted alarm always
        // gets a fresh id from AlarmStore.
        alarm.setId(AlarmStore.newAlarmId)
        AlarmStore.dao.insertAlarm(alarm)
        return alarm.getId()
    }

    /**
     * Follows the insertAlarm flow for an alarm instance, taking ids from
     * AlarmStore.newInstanceId.
     */
    @JvmStatic
    fun insertAlarmInstance(values: ContentValues): Long {
        var id: Long = -1
        runBlocking {
            id = insertAlarmInstanceInternal(values)
        }
        check(id > 0)
        return id
    }

    private fun insertAlarmInstanceInternal(values: ContentValues): Long {
        val instance = AlarmStore.StoredInstance()
        applyAlarmInstanceValues(instance, values)
        instance.setId(AlarmStore.newInstanceId)
        AlarmStore.dao.insertInstance(instance)
        return instance.getId()
    }

    /**
     * Tests an instance against a selection string, and an empty selection matches everything. An
     * alarm_id clause matches on an equal alarm id, and an alarm_state clause matches when the
     * instance's state is below the given bound; the first test that passes returns true. For
     * example, an instance with alarm id 7 and state 1 matches a selection holding alarm_id 5 and
     * an alarm_state bound of 3, because the state test passes.
     */
    private fun matchesSelection(instance: AlarmStore.StoredInstance, selection: String): Boolean {
        if (TextUtils.isEmpty(selection)) return true

        var index: Int = SelectionParser.findKeyIndex(selection, "alarm_id", "=")
        if (index != -1) {
            val values: MutableList<String?> = SelectionParser.splitValues(selection, "=")
            // Parses the value at the key's index in the split list outside the try, so a
            // non-numeric value throws to the caller instead of being reported.
            val alarmId: Long = values[index]!!.toLong()
            try {
                val id = instance.getAlarmId()
                // Treats -1 as a missing alarm id. Like any failure in this block, it is rethrown
                // in debug builds and otherwise reported, and the clause then counts as not
                // matching.
                if (id == -1L) throw RuntimeException("Alarm id missing or invalid")
                if (id == alarmId) return true
            } catch (e: Exception) {
                if (DebugFlags.isDebug) throw RuntimeException(e)
                ErrorReporter.forwarder.recordException(e)
            }
        }

        index = SelectionParser.findKeyIndex(selection, "alarm_state", "<")
        if (index != -1) {
            val values: MutableList<String?> = SelectionParser.splitValues(selection, "<")
            val alarmState = values[index]!!.toInt()
            try {
                val state = instance.getAlarmState()
                // Treats -1000 as a missing state and handles it like the missing alarm id above.
                if (state == -1000) throw RuntimeException("Alarm state missing or invalid")
                if (state < alarmState) return true
            } catch (e: Exception) {
                if (DebugFlags.isDebug) throw RuntimeException(e)
                ErrorReporter.forwarder.recordException(e)
            }
        }
        return false
    }

    // Runs the block on the platform thread and waits until it has finished.
    private fun runBlocking(f: (() -> Unit)) {
        // Opened in finally, so the waiting caller wakes even when the block throws.
        val completion = ConditionVariable()
        // Holds a failure from the posted block. Once block() returns, the failure is rethrown on
        // the calling thread, so dao errors surface from the public method.
        var error: Throwable? = null
        Platform.getThreadController().post {
            try {
                f()
            } catch (e: Throwable) {
                error = e
            } finally {
                completion.open()
            }
        }
        completion.block()
        error?.let { throw it }
    }

    /**
     * Looks the alarm up by its id string and returns 0 if it is absent. Otherwise it copies
     * values onto the alarm on the calling thread, saves it on the platform thread and returns 1.
     */
    @JvmStatic
    fun updateAlarm(id: Long, values: ContentValues): Int {
        val alarm = AlarmStore.alarmTable.getAll()[id.toString()] as AlarmStore.StoredAlarm?
        if (alarm == null) return 0
        applyAlarmValues(alarm, values)
        runBlocking {
            updateAlarmInternal(alarm, id)
        }
        return 1
    }

    private fun updateAlarmInternal(alarm: AlarmStore.StoredAlarm, id: Long) {
        // Restores the looked-up id in case values carried a different _id, so the update targets
        // the record that was found.
        alarm.setId(id)
        AlarmStore.dao.updateAlarm(alarm)
    }

    /**
     * Instance version of updateAlarm, with the same 0 or 1 result.
     */
    @JvmStatic
    fun updateAlarmInstance(id: Long, values: ContentValues): Int {
        val instance = AlarmStore.instanceTable.getAll()[id.toString()] as AlarmStore.StoredInstance?
        if (instance == null) return 0
        applyAlarmInstanceValues(instance, values)
        runBlocking {
            updateAlarmInstanceInternal(instance, id)
        }
        return 1
    }

    private fun updateAlarmInstanceInternal(instance: AlarmStore.StoredInstance, id: Long) {
        instance.setId(id)
        AlarmStore.dao.updateInstance(instance)
    }

    /**
     * Returns 1 when AlarmStore.dao reports the alarm deleted, and 0 otherwise.
     */
    @JvmStatic
    fun deleteAlarm(id: Long): Int {
        var result = false
        runBlocking {
            result = deleteAlarmInternal(id)
        }
        return result.toInt()
    }

    private fun deleteAlarmInternal(id: Long): Boolean {
        return AlarmStore.dao.deleteAlarm(id)
    }

    @JvmStatic
    fun deleteAlarmInstance(id: Long): Int {
        var result = false
        runBlocking {
            result = deleteAlarmInstanceInternal(id)
        }
        return result.toInt()
    }

    private fun deleteAlarmInstanceInternal(id: Long): Boolean {
        return AlarmStore.dao.deleteInstance(id)
    }

    /**
     * Writes each field at the index its name has in ALARM_COLUMNS, so the row follows that
     * array's order whatever order these lines use. Booleans go in as 1 or 0.
     */
    private fun fillAlarmRow(row: Array<Any?>, alarm: AlarmStore.StoredAlarm) {
        row[columnIndex("_id")] = alarm.getId()
        row[columnIndex("hour")] = alarm.getHour()
        row[columnIndex("minutes")] = alarm.getMinutes()
        row[columnIndex("daysofweek")] = alarm.getDaysOfWeek()
        row[columnIndex("enabled")] = alarm.isEnabled().toInt()
        row[columnIndex("vibrate")] = alarm.isVibrate().toInt()
        row[columnIndex("delete_after_use")] = alarm.isDeleteAfterUse().toInt()
        row[columnIndex("label")] = alarm.getLabel()
        row[columnIndex("ringtone")] = alarm.getRingtone()
    }


    /**
     * Only _id is optional. Every other column is read whether it is present or not, so values is
     * expected to hold all of them. Integer flags become true for any non-zero value; for example,
     * 2 sets vibrate.
     */
    private fun applyAlarmValues(alarm: AlarmStore.StoredAlarm, values: ContentValues) {
        if (values.containsKey("_id")) {
            alarm.setId(values.getAsLong("_id"))
        }

        alarm.setHour(values.getAsInteger("hour"))
        alarm.setMinutes(values.getAsInteger("minutes"))
        alarm.setDaysOfWeek(values.getAsInteger("daysofweek"))
        alarm.setEnabled(values.getAsInteger("enabled").toBoolean())
        alarm.setVibrate(values.getAsInteger("vibrate").toBoolean())
        alarm.setDeleteAfterUse(values.getAsInteger("delete_after_use").toBoolean())
        alarm.setLabel(values.getAsString("label"))
        alarm.setRingtone(values.getAsString("ringtone"))
    }

    private fun fillAlarmInstanceRow(row: Array<Any?>, instance: AlarmStore.StoredInstance) {
        row[instanceColumnIndex("_id")] = instance.getId()
        row[instanceColumnIndex("year")] = instance.getYear()
        row[instanceColumnIndex("month")] = instance.getMonth()
        row[instanceColumnIndex("day")] = instance.getDay()
        row[instanceColumnIndex("hour")] = instance.getHour()
        row[instanceColumnIndex("minutes")] = instance.getMinutes()
        row[instanceColumnIndex("label")] = instance.getLabel()
        row[instanceColumnIndex("vibrate")] = instance.isVibrate().toInt()
        row[instanceColumnIndex("ringtone")] = instance.getRingtone()
        row[instanceColumnIndex("alarm_state")] = instance.getAlarmState()
        row[instanceColumnIndex("alarm_id")] = instance.getAlarmId()
    }

    /**
     * Instance counterpart of applyAlarmValues. alarm_id is the value that matchesSelection
     * compares against an alarm_id clause.
     */
    private fun applyAlarmInstanceValues(
        instance: AlarmStore.StoredInstance,
        values: ContentValues
    ) {
        if (values.containsKey("_id")) {
            instance.setId(values.getAsLong("_id"))
        }

        instance.setYear(values.getAsInteger("year"))
        instance.setMonth(values.getAsInteger("month"))
        instance.setDay(values.getAsInteger("day"))
        instance.setHour(values.getAsInteger("hour"))
        instance.setMinutes(values.getAsInteger("minutes"))
        instance.setVibrate(values.getAsInteger("vibrate").toBoolean())
        instance.setLabel(values.getAsString("label"))
        instance.setRingtone(values.getAsString("ringtone"))
        instance.setAlarmState(values.getAsInteger("alarm_state"))
        instance.setAlarmId(values.getAsLong("alarm_id"))
    }

    /**
     * Returns a cursor with one row for alarmId, or an empty cursor when no alarm is stored under
     * that id. Because addRow comes last, a reported failure leaves the cursor with no row.
     */
    @JvmStatic
    fun queryAlarm(alarmId: Long): Cursor {
        AlarmContentProvider.log("getAlarm: alarmId=%d", alarmId)
        val cursor: MatrixCursor = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)

        try {
            addAlarmRow(cursor, alarmId)
        } catch (e: Exception) {
            if (DebugFlags.isDebug) throw RuntimeException(e)
            ErrorReporter.forwarder.recordException(e)
        }

        return cursor
    }

    private fun addAlarmRow(cursor: MatrixCursor, alarmId: Long) {
        // Records are keyed by the id's decimal string, so alarm 42 is found under the key 42.
        val alarm = AlarmStore.alarmTable.getAll()[alarmId.toString()] as AlarmStore.StoredAlarm?
        if (alarm == null) return

        val cols = Array<Any?>(AlarmContentProvider.ALARM_COLUMNS.size) { null }

        fillAlarmRow(cols, alarm)
        cursor.addRow(cols)
    }

    /**
     * indexOf gives -1 for a name not in ALARM_COLUMNS, which makes the row write throw, so the
     * names used above must match that array.
     */
    private fun columnIndex(columnName: String): Int {
        return AlarmContentProvider.ALARM_COLUMNS.indexOf(columnName)
    }

    private fun instanceColumnIndex(columnName: String): Int {
        return AlarmContentProvider.ALARM_INSTANCE_COLUMNS.indexOf(columnName)
    }

    /**
     * Instance version of queryAlarm, with the same empty-cursor and reporting behaviour.
     */
    @JvmStatic
    fun queryAlarmInstance(instanceId: Long): Cursor {
        AlarmContentProvider.log("getAlarmInstance: instanceId=%d", instanceId)
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS)

        try {
            addAlarmInstanceRow(cursor, instanceId)
        } catch (e: Exception) {
            if (DebugFlags.isDebug) throw RuntimeException(e)
            ErrorReporter.forwarder.recordException(e)
        }

        return cursor
    }

    /**
     * Adds a row for each stored instance that matches selection, or for every non-null instance
     * when selection is null. It returns the same cursor it was given.
     */
    private fun addMatchingInstanceRows(cursor: MatrixCursor, selection: String?): Cursor {
        val records = AlarmStore.instanceTable.getAll()
        if (records.isEmpty()) return cursor

        for (key in records.keys) {
            val instance = records[key] as AlarmStore.StoredInstance? ?: continue

            var matches = true
            if (selection != null) {
                matches = matchesSelection(instance, selection)
            }

            if (matches) {
                val cols = Array<Any?>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size) { null }

                fillAlarmInstanceRow(cols, instance)
                cursor.addRow(cols)
            }
        }

        return cursor
    }

    /**
     * Has no try block, so a failure while matching or filling rows reaches the caller.
     */
    @JvmStatic
    fun queryAlarmInstances(selection: String?): Cursor {
        return addMatchingInstanceRows(MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS), selection)
    }

    @JvmStatic
    fun queryAlarms(): Cursor {
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)

        try {
            addAllAlarmRows(cursor)
        } catch (e: Exception) {
            if (DebugFlags.isDebug) throw RuntimeException(e)
            ErrorReporter.forwarder.recordException(e)
        }

        return cursor
    }

    /**
     * Adds one row per non-null alarm, in the iteration order of the table's keys.
     */
    private fun addAllAlarmRows(cursor: MatrixCursor) {
        val records = AlarmStore.alarmTable.getAll()
        AlarmContentProvider.log("getAlarms: record count=%d", records.size)
        if (records.isEmpty()) return

        for (key in records.keys) {
            val alarm = records[key] as AlarmStore.StoredAlarm? ?: continue

            val cols = Array<Any?>(AlarmContentProvider.ALARM_COLUMNS.size) { null }

            fillAlarmRow(cols, alarm)
            cursor.addRow(cols)
        }
    }

    /**
     * Converts between Boolean fields and the 0 or 1 integers used in ContentValues and cursor
     * columns.
     */
    private fun Int.toBoolean(): Boolean = this != 0
    private fun Boolean.toInt(): Int = if (this) 1 else 0

    /**
     * Adds nothing when no instance is stored under instanceId's string key.
     */
    fun addAlarmInstanceRow(cursor: MatrixCursor, instanceId: Long) {
        val instance = AlarmStore.instanceTable.getAll()[instanceId.toString()] as AlarmStore.StoredInstance?
            ?: return

        val cols = Array<Any?>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size) { null }

        fillAlarmInstanceRow(cols, instance)
        cursor.addRow(cols)
    }
}
