package z7

import android.content.Context

object DebugFlags {
    /** Weather downloads are scheduled as background work. */
    var backgroundDownloadEnabled = true

    fun isInteractive(context: Context): Boolean = DeviceUtils.isScreenOn(context)
}
