package yo.host.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import oc.AppHost
import rs.core.p

/**
 * Hears the device finish booting and lets the ongoing notification manager bring the
 * notification back; other actions are ignored.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        p("BootReceiver", "onReceive: $intent")
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        AppHost.ongoingNotificationService?.onBootCompleted()
    }
}
