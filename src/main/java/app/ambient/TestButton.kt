package app.ambient

import alarmclock.AlarmInstance
import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * The alarm screen: while an alarm rings, the activity shows over the lock screen, turns the
 * screen on and keeps it on.
 */
class TestButton(private val activity: Activity?) {
    private var shown: AlarmInstance? = null

    fun show(instance: AlarmInstance?) {
        val activity = activity ?: return
        shown = instance
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun stop() {
        val activity = activity ?: return
        if (shown == null) return
        shown = null
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release() {
        stop()
    }
}
