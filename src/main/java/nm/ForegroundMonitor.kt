package nm

import android.content.Context
import oc.AppHost
import oc.WidgetUpdateController
import rs.core.log

/**
 * Watches what the app shows outside its own screens: the home-screen widgets. It hands out the
 * widget controller while there are widgets, and has them redrawn when the night mode changes.
 */
class ForegroundMonitor(private val context: Context) {
    private var started = false

    fun start() {
        started = true
        log("ForegroundMonitor.start(), package=" + context.packageName)
    }

    fun widgetController(): WidgetUpdateController? {
        if (!started || AppHost.model.widgetStore().all.isEmpty()) return null
        return AppHost.widgetUpdateController
    }

    fun onUiModeChanged() {
        widgetController()?.update()
    }
}
