package app.ambient

import alarmclock.AlarmInstance
import android.app.Activity
import android.view.WindowManager

/**
 * The alarm screen: while an alarm shows on the main screen, the screen stays on.
 */
class TestButton(private val activity: Activity?) {
    private var shown: AlarmInstance? = null

    fun show(instance: AlarmInstance?) {
        val activity = activity ?: return
        shown = instance
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun stop() {
        val activity = activity ?: return
        if (shown == null) return
        shown = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release() {
        stop()
    }
}
