/*
 * Classifies the device from ContextHolder's context: a TV is never counted as a tablet or a
 * phone, and a phone is whatever is neither. It also opens URLs in another app.
 */
package app.platform

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import geometry.ContextHolder
import utils.DeviceUtils

/** The kind of device the app runs on. */
object DeviceInfo {
    private val context: Context
        get() = ContextHolder.context

    fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isTablet(): Boolean = !isTv() && DeviceUtils.isTablet(context)

    fun isPhone(): Boolean = !isTv() && !isTablet()

    fun openUrl(url: String) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
