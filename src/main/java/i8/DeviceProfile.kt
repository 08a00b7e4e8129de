/*
 * Reads the screen density from the held context's display metrics and hands tablet detection to
 * DeviceInfo.
 */
package i8

import app.platform.DeviceInfo
import geometry.ContextHolder

object DeviceProfile {
    fun getDensity(): Float = ContextHolder.context.resources.displayMetrics.density

    fun isTablet(): Boolean = DeviceInfo.isTablet()
}
