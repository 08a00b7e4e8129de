package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import oc.AppHost
import pk.DashboardController
import rs.core.p
import rs.core.severe

/**
 * The foreground service that keeps the ongoing notification up while the app is away; the
 * dashboard controller draws the notification and keeps it current.
 */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        if (debug) p(TAG, "onCreate()")
    }

    /**
     * Goes to the foreground at once, as a started foreground service must; the controller starts
     * once the host has loaded. A refused foreground start is handed to the manager.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val controller = AppHost.dashboardController
        if (controller == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            startForeground(DashboardController.NOTIFICATION_ID, controller.createNotification(this))
        } catch (e: IllegalStateException) {
            severe(e)
            AppHost.ongoingNotificationService?.onServiceStartFailed()
            stopSelf()
            return START_NOT_STICKY
        }
        AppHost.loadHost {
            if (isRunning && !controller.isRunning) controller.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        if (debug) p(TAG, "onDestroy()")
        isRunning = false
        val controller = AppHost.dashboardController
        if (controller != null && controller.isRunning) controller.stop()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "OngoingNotificationService"

        @JvmField
        var debug = false

        @JvmStatic
        var isRunning = false
            private set
    }
}
