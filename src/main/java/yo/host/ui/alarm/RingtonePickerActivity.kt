package yo.host.ui.alarm

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.localization.Localizer

/**
 * Picks the sound of an alarm: the app's built-in sound (the landscape's birds and animals) or
 * one of the device's alarm ringtones. The result carries the chosen sound's URI in
 * [EXTRA_RINGTONE_URI] and the alarm id it was asked with.
 */
class RingtonePickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.localize("Alarm sound")
        val titles = arrayListOf(Localizer.localize("Built-in sound"))
        val uris = arrayListOf(BUILT_IN_SOUND_URI)
        val manager = RingtoneManager(this)
        manager.setType(RingtoneManager.TYPE_ALARM)
        manager.cursor?.let { cursor ->
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX))
                uris.add(manager.getRingtoneUri(cursor.position))
            }
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            val result = Intent().putExtra(EXTRA_RINGTONE_URI, uris[position].toString())
                .putExtra(EXTRA_ALARM_ID, intent.getLongExtra(EXTRA_ALARM_ID, -1L))
            setResult(RESULT_OK, result)
            finish()
        }
        setContentView(list)
    }

    companion object {
        /** The app's own alarm sound, played by the ambient sound player instead of a ringtone. */
        @JvmField
        val BUILT_IN_SOUND_URI: Uri = Uri.parse("yowindow://alarm/built_in_sound")

        const val EXTRA_RINGTONE_URI = "ringtoneUri"
        const val EXTRA_ALARM_ID = "alarmId"
    }
}
