package nk

import android.content.Context
import oc.AppHost
import rs.core.log

/**
 * Refreshes the home screen where no background workers run: each time the screen turns on,
 * the widgets are redrawn.
 */
class DebugDialogHost(private val context: Context) {
    private val screenOnListener: () -> Unit = {
        log("DebugDialogHost, screen on, package=" + context.packageName)
        AppHost.widgetUpdateController.update()
    }

    fun start() {
        AppHost.onScreenOnEvent.addCallback(screenOnListener)
    }
}
