package z7

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import geometry.ContextHolder

object DeviceUtils {
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    /** Devices of the Firebase Test Lab say so in this system setting. */
    fun isTestDevice(): Boolean =
        Settings.System.getString(ContextHolder.context.contentResolver, "firebase.test.lab") == "true"
}
