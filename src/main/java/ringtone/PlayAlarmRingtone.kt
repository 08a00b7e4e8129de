package ringtone

import alarmclock.AlarmInstance
import android.content.Context
import android.media.RingtoneManager
import android.os.Vibrator

/**
 * Rings the alarm's ringtone in a loop, or the default alarm sound when it has none; a quiet alarm
 * rings at an eighth of the volume. Vibrates 500 ms on, 500 ms off when the alarm asks for it.
 */
fun playAlarmRingtone(context: Context, instance: AlarmInstance, quiet: Boolean) {
    val uri = instance.ringtone ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    RingtonePlayer.play(context, uri, true, if (quiet) 0.125f else 1f)
    if (instance.vibrate) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(longArrayOf(500, 500), 0)
    }
}
