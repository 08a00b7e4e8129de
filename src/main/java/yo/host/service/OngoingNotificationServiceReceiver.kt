/*
 * Receives a package-scoped start broadcast and forwards it as an alarm reason to
 * AppHost.ongoingNotificationService.onStartServiceAlarm, and does nothing when that is null.
 * scheduleAlarm arms that broadcast one second ahead, but only when exact alarms are allowed.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import oc.AppHost
import app.android.AlarmScheduler
import app.android.PendingIntentFactory
import rs.core.p

class OngoingNotificationServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        p(TAG, "onReceive: $intent")
        // A null intent is ignored, and actions other than the start action fall through the when
        // without effect.
        if (intent == null) return
        val action = intent.action
        when {
            "yo.host.service.START" == action -> {
                AppHost.ongoingNotificationService?.onStartServiceAlarm()
            }
        }
    }

    companion object {
        private const val TAG = "OngoingNotificationServiceReceiver"

        fun scheduleAlarm(context: Context) {
            val isOk = AlarmScheduler.canScheduleExact(context)
            p(TAG, "scheduleAlarm: canScheduleExactAlarms=$isOk")
            // Without exact-alarm permission nothing is scheduled, so a failed boot start is not
            // retried.
            if (!isOk) {
                return
            }
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.action = "yo.host.service.START"
            // A fixed request code with FLAG_CANCEL_CURRENT cancels an earlier matching pending
            // intent, so repeated scheduling leaves a single alarm.
            val pendingIntent = PendingIntentFactory.createPendingIntent(
                context,
                42,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT,
            )
            // Fires about one second after scheduling, measured in wall-clock milliseconds.
            AlarmScheduler.scheduleExact(context, System.currentTimeMillis() + 1000, pendingIntent)
        }
    }
}
