/*
 * Reads alarms.json once, on first use, into two in-memory tables keyed by each id's decimal
 * string; after that, reads come from memory and each change rewrites the whole file. Table gives
 * read copies, Dao routes every write through put or remove, and newAlarmId and newInstanceId
 * derive ids from the keys. Each of these calls ensureLoaded first, so the file's records are in
 * the tables before any read or write. The file is one JSON object holding an "alarms" array and
 * an "instances" array, one toJson object per record.
 */
package storage

import org.json.JSONArray
import org.json.JSONObject
import rs.core.file.AppDirectories
import java.io.File

/**
 * The alarm clock's records: its alarms and their instances (an alarm's next ring), each keyed by
 * its id. They are kept in the app's data folder (alarms.json) and written after every change.
 */
object AlarmStore {
    /**
     * A mutable alarm record; fields hold id -1 and zero, false or null until they are set or read
     * from JSON.
     */
    class StoredAlarm {
        private var id = -1L
        private var hour = 0
        private var minutes = 0
        private var daysOfWeek = 0
        private var enabled = false
        private var vibrate = false
        private var deleteAfterUse = false
        private var label: String? = null
        private var ringtone: String? = null

        fun getId(): Long = id
        fun setId(value: Long) { id = value }
        fun getHour(): Int = hour
        fun setHour(value: Int) { hour = value }
        fun getMinutes(): Int = minutes
        fun setMinutes(value: Int) { minutes = value }
        fun getDaysOfWeek(): Int = daysOfWeek
        fun setDaysOfWeek(value: Int) { daysOfWeek = value }
        fun isEnabled(): Boolean = enabled
        fun setEnabled(value: Boolean) { enabled = value }
        fun isVibrate(): Boolean = vibrate
        fun setVibrate(value: Boolean) { vibrate = value }
        fun isDeleteAfterUse(): Boolean = deleteAfterUse
        fun setDeleteAfterUse(value: Boolean) { deleteAfterUse = value }
        fun getLabel(): String? = label
        fun setLabel(value: String?) { label = value }
        fun getRingtone(): String? = ringtone
        fun setRingtone(value: String?) { ringtone = value }

        /**
         * A null label or ringtone leaves that key out, because org.json's put removes a key whose
         * value is null.
         */
        internal fun toJson(): JSONObject = JSONObject().put("id", id).put("hour", hour).put("minutes", minutes)
            .put("daysOfWeek", daysOfWeek).put("enabled", enabled).put("vibrate", vibrate)
            .put("deleteAfterUse", deleteAfterUse).put("label", label).put("ringtone", ringtone)

        /**
         * Each get call throws JSONException when its key is missing or has the wrong type;
         * ensureLoaded stores a record only after this returns, so a half-read record is never
         * kept.
         */
        internal fun readJson(json: JSONObject) {
            id = json.getLong("id")
            hour = json.getInt("hour")
            minutes = json.getInt("minutes")
            daysOfWeek = json.getInt("daysOfWeek")
            enabled = json.getBoolean("enabled")
            vibrate = json.getBoolean("vibrate")
            deleteAfterUse = json.getBoolean("deleteAfterUse")
            // The has check turns an absent key into null rather than optString's default, which
            // matches toJson leaving null values out.
            label = json.optString("label").takeIf { json.has("label") }
            ringtone = json.optString("ringtone").takeIf { json.has("ringtone") }
        }
    }

    class StoredInstance {
        private var id = -1L
        private var year = 0
        private var month = 0
        private var day = 0
        private var hour = 0
        private var minutes = 0
        private var vibrate = false
        private var label: String? = null
        private var ringtone: String? = null
        private var alarmState = -1000
        private var alarmId = -1L

        fun getId(): Long = id
        fun setId(value: Long) { id = value }
        fun getYear(): Int = year
        fun setYear(value: Int) { year = value }
        fun getMonth(): Int = month
        fun setMonth(value: Int) { month = value }
        fun getDay(): Int = day
        fun setDay(value: Int) { day = value }
        fun getHour(): Int = hour
        fun setHour(value: Int) { hour = value }
        fun getMinutes(): Int = minutes
        fun setMinutes(value: Int) { minutes = value }
        fun isVibrate(): Boolean = vibrate
        fun setVibrate(value: Boolean) { vibrate = value }
        fun getLabel(): String? = label
        fun setLabel(value: String?) { label = value }
        fun getRingtone(): String? = ringtone
        fun setRingtone(value: String?) { ringtone = value }
        fun getAlarmState(): Int = alarmState
        fun setAlarmState(value: Int) { alarmState = value }
        fun getAlarmId(): Long = alarmId
        fun setAlarmId(value: Long) { alarmId = value }

        internal fun toJson(): JSONObject = JSONObject().put("id", id).put("year", year).put("month", month)
            .put("day", day).put("hour", hour).put("minutes", minutes).put("vibrate", vibrate)
            .put("label", label).put("ringtone", ringtone).put("alarmState", alarmState).put("alarmId", alarmId)

        /**
         * Same missing-key and null rules as StoredAlarm.readJson.
         */
        internal fun readJson(json: JSONObject) {
            id = json.getLong("id")
            year = json.getInt("year")
            month = json.getInt("month")
            day = json.getInt("day")
            hour = json.getInt("hour")
            minutes = json.getInt("minutes")
            vibrate = json.getBoolean("vibrate")
            label = json.optString("label").takeIf { json.has("label") }
            ringtone = json.optString("ringtone").takeIf { json.has("ringtone") }
            alarmState = json.getInt("alarmState")
            alarmId = json.getLong("alarmId")
        }
    }

    /** The records of one kind by id. */
    class Table internal constructor() {
        /**
         * A LinkedHashMap, so the file and getAll list records in first-insert order; putting an
         * id that is already present replaces the record but keeps its place.
         */
        internal val records = LinkedHashMap<String, Any>()

        /**
         * Returns a copy of the map, so callers can iterate while Dao writes go on; the record
         * objects are shared, so changing one changes memory, not the file, until the next save.
         */
        fun getAll(): Map<String, Any> {
            ensureLoaded()
            return LinkedHashMap(records)
        }
    }

    /** Writes the records; each write is saved at once. */
    class Dao internal constructor() {
        /**
         * Insert and update both go through put, so inserting an id that already exists replaces
         * that record.
         */
        fun insertAlarm(alarm: StoredAlarm) = put(alarmTable, alarm.getId(), alarm)

        fun updateAlarm(alarm: StoredAlarm) = put(alarmTable, alarm.getId(), alarm)

        fun insertInstance(instance: StoredInstance) = put(instanceTable, instance.getId(), instance)

        fun updateInstance(instance: StoredInstance) = put(instanceTable, instance.getId(), instance)

        fun deleteAlarm(id: Long): Boolean = remove(alarmTable, id)

        fun deleteInstance(id: Long): Boolean = remove(instanceTable, id)

        /**
         * The key comes from the id at call time, so a record whose id was never set is stored
         * under "-1".
         */
        private fun put(table: Table, id: Long, record: Any) {
            ensureLoaded()
            table.records[id.toString()] = record
            save()
        }

        /**
         * An unknown id returns false and leaves the file unwritten.
         */
        private fun remove(table: Table, id: Long): Boolean {
            ensureLoaded()
            val removed = table.records.remove(id.toString()) != null
            if (removed) save()
            return removed
        }
    }

    val alarmTable = Table()
    val instanceTable = Table()
    val dao = Dao()
    /**
     * Set after a full read, or at once when there is no file; a read that throws leaves it false,
     * so the next access reads again, and records read before the failure stay in the tables.
     */
    private var loaded = false

    /** One more than the highest alarm id so far. */
    val newAlarmId: Long
        get() = nextId(alarmTable)

    val newInstanceId: Long
        get() = nextId(instanceTable)

    /**
     * Highest key plus one, or 1 for an empty table: keys "3" and "7" give 8. After 7 is deleted,
     * the next id is 4 again.
     */
    private fun nextId(table: Table): Long {
        ensureLoaded()
        return (table.records.keys.maxOfOrNull { it.toLong() } ?: 0L) + 1
    }

    /**
     * Built again on each use from the app's data path.
     */
    private val file: File
        get() = File(AppDirectories.getDataPath(), "alarms.json")

    /**
     * The lock on AlarmStore makes a second caller wait and then see loaded as true, so the file
     * is read only once.
     */
    @Synchronized
    private fun ensureLoaded() {
        if (loaded) return
        val file = file
        // No file yet means empty tables; the first save creates the file.
        if (!file.exists()) { loaded = true; return }
        val json = JSONObject(file.readText())
        // A missing array counts as empty.
        val alarms = json.optJSONArray("alarms") ?: JSONArray()
        for (i in 0 until alarms.length()) {
            val alarm = StoredAlarm()
            alarm.readJson(alarms.getJSONObject(i))
            alarmTable.records[alarm.getId().toString()] = alarm
        }
        val instances = json.optJSONArray("instances") ?: JSONArray()
        for (i in 0 until instances.length()) {
            val instance = StoredInstance()
            instance.readJson(instances.getJSONObject(i))
            instanceTable.records[instance.getId().toString()] = instance
        }
        loaded = true
    }

    @Synchronized
    private fun save() {
        val alarms = JSONArray()
        // These casts hold because Dao puts only StoredAlarm records into alarmTable and only
        // StoredInstance records into instanceTable.
        for (record in alarmTable.records.values) alarms.put((record as StoredAlarm).toJson())
        val instances = JSONArray()
        for (record in instanceTable.records.values) instances.put((record as StoredInstance).toJson())
        val file = file
        // Creates the data folder before the first write; writeText then replaces the whole file.
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("alarms", alarms).put("instances", instances).toString())
    }
}
