package app.download

import geometry.DebugFlags

object DownloadSettings {
    /** Failed server requests are reported in debug builds. */
    val isDebug: Boolean
        get() = DebugFlags.isDebug
}
