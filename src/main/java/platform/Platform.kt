/*
 * Records whether the device is a TV, evaluated once when Platform is first used.
 */
package platform

import app.platform.DeviceInfo

object Platform {
    @JvmField
    val isTv = DeviceInfo.isTv()
}
