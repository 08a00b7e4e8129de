/*
 * Wraps a Play Core AppUpdateInfo behind the app's own interface and reads each value from the
 * wrapped object on every access.
 */
package app.update

import com.google.android.play.core.appupdate.AppUpdateInfo

class GoogleAppUpdateInfo(val native: AppUpdateInfo) : appupdate.AppUpdateInfo {
    override val updateAvailability: Int
        get() = native.updateAvailability()
    override val installStatus: Int
        get() = native.installStatus()

    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return native.isUpdateTypeAllowed(updateType)
    }
}
