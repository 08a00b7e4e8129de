/*
 * The screen is built in code: an add button above a scrolling column of rows, one per stored
 * alarm. A content observer on the alarms URI rebuilds every row whenever the provider's data
 * changes, so adds, edits and deletes appear without an explicit refresh call. All edits go
 * through save, which stores the alarm and then schedules it. The sound is chosen in
 * RingtonePickerActivity; the alarm id travels there in the intent and comes back in the result.
 */
package yo.host.ui.alarm

import android.app.TimePickerDialog
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.localization.Localizer
import yo.alarm.AlarmContentProvider
import yo.alarm.lib.Alarm
import yo.alarm.lib.AlarmStateManager

/**
 * The alarm clock's list: each alarm with its time (tap to change it), a switch, its sound and a
 * delete button; a button adds an alarm. Every change schedules the alarm's next ring.
 */
class AlarmListActivity : AppCompatActivity() {
    private lateinit var rows: LinearLayout

    /**
     * The handler is on the main looper, so refresh rebuilds the views on the UI thread; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    /**
     * Registered as a field initializer so it exists before the activity starts. A result without
     * data, or not RESULT_OK, changes nothing. The alarm is read again by its id: a missing id
     * (-1) or an alarm deleted meanwhile gives null and nothing is saved. A missing URI extra sets
     * the ringtone to null.
     */
    private val soundPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@registerForActivityResult
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val alarm = Alarm.getAlarm(contentResolver, data.getLongExtra(RingtonePickerActivity.EXTRA_ALARM_ID, -1L))
            ?: return@registerForActivityResult
        alarm.ringtone = data.getStringExtra(RingtonePickerActivity.EXTRA_RINGTONE_URI)?.let { Uri.parse(it) }
        save(alarm)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.localize("Alarm clock")
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val add = Button(this)
        add.text = Localizer.localize("Add alarm")
        add.setOnClickListener { pickTime(null) }
        root.addView(add)
        rows = LinearLayout(this)
        rows.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(rows)
        root.addView(scroll)
        setContentView(root)
        // With descendants on, changes to any URI under the alarms URI also trigger a refresh; the
        // first rows are built by the refresh that follows.
        contentResolver.registerContentObserver(AlarmContentProvider.alarmsUri(), true, observer)
        refresh()
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        super.onDestroy()
    }

    private fun refresh() {
        // Each pass drops all rows and queries every alarm again; each row's listeners hold that
        // pass's Alarm object.
        rows.removeAllViews()
        for (alarm in Alarm.getAlarms(contentResolver, null, null)) {
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            val time = TextView(this)
            // For example, hour 7, minutes 5 and label "Work" give "07:05  Work"; without a label
            // only "07:05" is shown.
            time.text = String.format("%02d:%02d", alarm.hour, alarm.minutes) + (alarm.label?.let { "  $it" } ?: "")
            time.textSize = 24f
            time.setOnClickListener { pickTime(alarm) }
            row.addView(time)
            val enabled = CheckBox(this)
            enabled.isChecked = alarm.enabled
            // The listener is attached after isChecked is set, so building the row does not save
            // the alarm.
            enabled.setOnCheckedChangeListener { _, checked ->
                alarm.enabled = checked
                save(alarm)
            }
            row.addView(enabled)
            val sound = Button(this)
            sound.text = Localizer.localize("Sound")
            sound.setOnClickListener {
                soundPicker.launch(Intent(this, RingtonePickerActivity::class.java).putExtra(RingtonePickerActivity.EXTRA_ALARM_ID, alarm.id))
            }
            row.addView(sound)
            val delete = Button(this)
            delete.text = Localizer.localize("Delete")
            delete.setOnClickListener {
                // The alarm is scheduled as disabled while its row still exists, and only then
                // deleted; the observer then removes the row.
                alarm.enabled = false
                AlarmStateManager.scheduleAlarm(this, alarm)
                Alarm.deleteAlarm(contentResolver, alarm.id)
            }
            row.addView(delete)
            rows.addView(row)
        }
    }

    private fun pickTime(alarm: Alarm?) {
        // A null alarm means a new one, and the dialog opens at 07:00. The 24-hour mode follows
        // the device setting.
        val hour = alarm?.hour ?: 7
        val minutes = alarm?.minutes ?: 0
        TimePickerDialog(this, { _, h, m ->
            val target = alarm ?: Alarm().also { it.ringtone = RingtonePickerActivity.BUILT_IN_SOUND_URI }
            target.hour = h
            target.minutes = m
            target.enabled = true
            save(target)
        }, hour, minutes, DateFormat.is24HourFormat(this)).show()
    }

    private fun save(alarm: Alarm) {
        // A negative id is taken to mean the alarm is not stored yet, so it is added; otherwise
        // the existing row is updated.
        if (alarm.id < 0) Alarm.addAlarm(contentResolver, alarm) else Alarm.updateAlarm(contentResolver, alarm)
        AlarmStateManager.scheduleAlarm(this, alarm)
    }
}
