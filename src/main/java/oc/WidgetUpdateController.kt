package oc

import android.appwidget.AppWidgetManager
import android.content.Intent
import rs.core.log
import yo.lib.mp.model.YoModel

/**
 * Redraws the home-screen widgets when the widgets or the locations change: it asks the app's
 * widget providers to update. Without widgets nothing is sent.
 */
class WidgetUpdateController {
    private val changeListener: () -> Unit = { update() }

    fun start() {
        AppHost.model.widgetStore().widgetsChanged.addCallback(changeListener)
        YoModel.locationManager.onChange.addCallback(changeListener)
    }

    fun update() {
        if (AppHost.model.widgetStore().all.isEmpty()) return
        val context = AppHost.context
        log("WidgetUpdateController.update()")
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName))
    }
}
