/*
 * Fixed facts about this build and device: the free licence, the distribution store and one
 * manufacturer check.
 */
package core

import android.os.Build
import distribution.Distribution
import distribution.Store

object YoCoreModel {
    /** This program is the free edition. */
    val licenseType = LicenseType.FREE

    val store: Store
        get() = Distribution.store

    /**
     * Compares the build's manufacturer with one fixed name, ignoring case.
     */
    val isSberDevice: Boolean
        get() = Build.MANUFACTURER.equals("SberDevices", ignoreCase = true)
}
