package yo.alarm.lib

import alarmclock.AlarmInstance
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.ambient.AlarmSoundController
import app.android.NotificationChannels
import app.android.PendingIntentFactory
import geometry.ContextHolder
import rs.core.log
import sk.AppIcons

/**
 * Sounds a ringing alarm: a foreground service that plays the alarm's sound and shows a
 * notification with snooze and dismiss. It runs until the alarm is snoozed or dismissed.
 */
class AlarmService : Service() {
    private var soundController: AlarmSoundController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val instance = intent?.let { AlarmInstance.getInstance(contentResolver, it.getLongExtra("_id", -1L)) }
        if (instance == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (debug) log("AlarmService.onStartCommand(), $instance")
        startForeground(NOTIFICATION_ID, createNotification(instance))
        running = true
        val controller = soundController ?: AlarmSoundController(this).also { soundController = it }
        controller.stopPlayback()
        controller.playAlarm(instance)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        soundController?.release()
        soundController = null
        super.onDestroy()
    }

    private fun createNotification(instance: AlarmInstance): Notification {
        NotificationChannels.ensureChannel(this, CHANNEL_ID, "Alarm", "The alarm clock while it rings", 4)
        fun action(title: String, tag: String, state: Int, requestCode: Int): NotificationCompat.Action {
            val intent = AlarmStateManager.createStateChangeIntent(this, tag, instance, state)
            val pending = PendingIntentFactory.createPendingIntent(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(0, title, pending)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(AppIcons.appIcon)
            .setContentTitle(instance.label ?: "Alarm")
            .setContentText(String.format("%02d:%02d", instance.hour, instance.minutes))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .addAction(action("Snooze", "SNOOZE_NOTIFICATION", AlarmInstance.SNOOZE_STATE, 1))
            .addAction(action("Dismiss", "DISMISS_NOTIFICATION", AlarmInstance.DISMISSED_STATE, 2))
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "alarm"
        private const val NOTIFICATION_ID = 4242

        @JvmField
        var debug = false

        private var running = false

        @JvmStatic
        fun isRunning(): Boolean = running

        /** 1 while a call is going on, when the alarm rings quietly; else 0. */
        @JvmStatic
        fun getQuietState(): Int {
            val audio = ContextHolder.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val inCall = audio.mode == AudioManager.MODE_IN_CALL || audio.mode == AudioManager.MODE_IN_COMMUNICATION
            return if (inCall) 1 else 0
        }

        fun start(context: Context, instanceId: Long) {
            ContextCompat.startForegroundService(context, Intent(context, AlarmService::class.java).putExtra("_id", instanceId))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }
}
