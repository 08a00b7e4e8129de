/*
 * Exposes app-wide services behind one object: most getters forward to Distribution, Platform, the
 * config's domain or DeviceInfo on each call, so nothing is cached here.
 */
package app

import app.platform.DeviceInfo
import distribution.Distribution
import distribution.Store
import geometry.Platform
import rs.core.thread.ThreadController

object AppComponents {
    val distribution: Distribution
        get() = Distribution

    /** The store that the build's UI scheme follows. */
    val uiScheme: Store
        get() = Distribution.store

    fun getMainThread(): ThreadController = Platform.getMainThread()

    fun getDomain(): String = app.config.AppComponents.domain()

    fun isTelevision(): Boolean = DeviceInfo.isTv()

    fun isEnabled(): Boolean = false
}
