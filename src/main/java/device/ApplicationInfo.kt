/*
 * Reads the device maker and model from the Android build.
 */
package device

import android.os.Build

object ApplicationInfo {
    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL
}
